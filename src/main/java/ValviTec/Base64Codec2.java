/*
 * Gives the JDK's internal sun.misc.BASE64Encoder a package-private name without adding any
 * behavior.
 */
package ValviTec;

import sun.misc.BASE64Encoder;

class Base64Codec2 extends BASE64Encoder {}
