package ValviTec;

/**
 * Declares no members; all behaviour comes from AuthenticatorAdapter.
 */
class NtlmAuthenticatorAdapter extends AuthenticatorAdapter {
}
