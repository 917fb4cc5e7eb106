package ValviTec;

/**
 * Three int flag masks: 1, 4 and 512, i.e. bits 0, 2 and 9.
 */
class OpenFlags {
   public static final int BIT_0 = 1;
   public static final int BIT_9 = 512;
   public static final int BIT_2 = 4;
}
