package ValviTec;

/**
 * The state of a protocol engine: the length of the request it serves and its login.
 */
class EngineStatus
{
  long length;
  SessionInfo session;
}
