package ValviTec;

/**
 * Declares no members; all behaviour comes from Authenticator.
 */
class NtlmAuthenticatorAdapter extends Authenticator {
}
