package ValviTec;

import sun.misc.BASE64Decoder;

/**
 * @desc Base64 decoder.
 *
 */
class Base64Codec extends BASE64Decoder {
    
}
