package ValviTec;

/**
 * A channel a command's rows are written to instead of the client's reply; while one is set,
 * the command sends no result of its own.
 */
class DataChannel
{
}
