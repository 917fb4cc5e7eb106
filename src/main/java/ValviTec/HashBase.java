package ValviTec;

/** Base named by a first-commit class; none of its members is used. */
abstract class HashBase {
}
