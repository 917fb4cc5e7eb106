package ValviTec;

/** Element type of CipherContextBase; none of its members is used. */
class CipherEntry {
}
