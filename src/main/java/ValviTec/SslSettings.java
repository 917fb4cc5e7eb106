package ValviTec;

/**
 * The SSL configuration of a server; a server without one talks plain TCP.
 */
class SslSettings
{
}
