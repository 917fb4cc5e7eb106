/*
 * Implements a 64-bit block cipher on four big-endian 16-bit words through static helpers.
 * expandKey fills the subkey array, and invertKey builds the 52 decryption subkeys from it.
 * cipherBlock runs eight rounds of six subkeys and then a four-subkey output step, in place. It
 * encrypts or decrypts depending on which subkey array it receives. All arithmetic is XOR,
 * addition mod 65536 and multiplication mod 65537, where 0 stands for 65536.
 */
package ValviTec;

/**
 *  <pre>
 * -----
 *
 * class IdeaCipher:
 * implementation of idea cipher.
 *
 * </pre>
 */
public class IdeaCipher extends BlockCipherBase {
	private static short readShort(byte[] data, int offset) {		
		// The 0x00FF masks stop a negative byte from sign-extending, so bytes 0x12 and 0x34 give
		// 0x1234.
		return (short) (((short) ((0x00FF & data[offset] ) << 8)  & 0xFF00)|(0x00FF& data[offset+1])) ;		
	}

	private static void writeShort(short value, byte[] data, int offset) {
		data[offset+0] = (byte) (value >>> 8) ;
		data[offset+1] = (byte) value  ; 
	}

	//collection key into subkeys  
	static void expandKey(byte[] key, short[] Z) {
		// The first key.length/2 subkeys are the key's own words. Each later subkey takes 16 bits
		// spanning two earlier ones: i=8 gives Z[1]<<9 | Z[2]>>>7, and i=15 gives Z[0]<<9 |
		// Z[1]>>>7. The offsets wrap inside each group of eight.
		for (int i=0; i < Z.length; ++i ) {
			if (i < (key.length/2)) {
				Z[i] = readShort(key, i*2);
			} else {

				Z[i] = (short)(((Z[i-(((i+1)%8)!=0 ? 7: 15) ] & 0xFFFF)  << 9 | 
						(Z[i-(((i+2)%8) < 2 ? 14: 6)] & 0xFFFF   ) >>> 7)  & 0xFFFF)	 ;								
			}
		}
	}

	// convert subkeys for decode
	static void invertKey(byte[] key, short[] DK) {
		short[] Z = new short[52];
		expandKey(key, Z);

		int idx = 0;
		DK[48] = mulInverse(Z[idx++]);
		DK[49] = (short) ( (-Z[idx++]) & 0xFFFF);
		DK[50] = (short) ( (-Z[idx++]) & 0xFFFF) ;
		DK[51] = mulInverse(Z[idx++]);
		// Reads the encryption subkeys forward while filling the decryption array backward.
		// Additive keys are negated and multiplicative keys inverted. The two additive keys trade
		// places in every group except the final one, n=0.
		for (int n = 48-6; n >= 0; n-= 6) {
			DK[n+4]	= Z[idx++];
			DK[n+5]	= Z[idx++];

			DK[n+0]	= mulInverse(Z[idx++]);
			if (n > 0) {
				DK[n+2]	= (short) ( (-Z[idx++]) & 0xFFFF);
				DK[n+1]	= (short) ( (-Z[idx++]) & 0xFFFF) ;
			} else {
				DK[1]	= (short) ( (-Z[idx++]) & 0xFFFF);
				DK[2]	= (short) ( (-Z[idx++]) & 0xFFFF) ;
			}
			DK[n+3]	= mulInverse(Z[idx++]);
		}
	}

	static void cipherBlock(byte[] block /* in place */, 	short[] Z) {

		short x0 = readShort(block, 0);
		short x1 = readShort(block, 2);
		short x2 = readShort(block, 4);
		short x3 = readShort(block, 6);

		short t0,t1,t2,t3,t4,t5;
		int p;
		for ( int n = 0, r = 8; r > 0; --r) {
			t0 = mulModulo(x0, Z[n++]);
			t1 = (short) ((x1 + Z[n++])  & 0xFFFF) ;
			t2 = (short) ((x2 + Z[n++])  & 0xFFFF);
			x3 = mulModulo(x3, Z[n++]);

			p = (t0 ^ t2);
			t3 = mulModulo((short) p, Z[n++]);

			p = t3 + (t1 ^ x3);
			t4 = mulModulo((short) p, Z[n++]);
			t5 = (short) ((t4+t3) & 0xFFFF) ;

			x0 = (short) (t0 ^ t4);
			x3 = (short) (x3 ^ t5);
			// The middle words leave each round crossed over; the output step below writes them
			// back in their original positions.
			x1 = (short) (t2 ^ t4);    //swap
			x2 = (short) (t5 ^ t1);    //swap
		}

		writeShort(mulModulo(x0, Z[48]), block, 0);
		writeShort((short) ((x2 + Z[49]) & 0xFFFF ), block, 2);	//swap
		// Here + binds tighter than &, so the sum is masked just as in the line above.
		writeShort((short) (x1 + Z[50] & 0xFFFF), block, 4);		//swap
		writeShort(mulModulo(x3, Z[51]), block, 6);
	}

	// multiplication modulo 0x10001, where 0 stands for 0x10000
	private static short mulModulo(short x, short y) {
		// Subtracting one maps 0 to 0xFFFF. The next sum then rebuilds x*y as
		// (x-1)(y-1)+(x-1)+(y-1)+1.
		x = (short) (((x&0xFFFF) - 1) & 0xFFFF);
		y = (short) (((y&0xFFFF) - 1) & 0xFFFF);

		int m = ((x&0xFFFF)*(y&0xFFFF)) + (x&0xFFFF) + (y&0xFFFF)  + 1  ;
		short l = (short) (m & 0xFFFF);
		short h = (short) ((m>>>16) & 0xFFFF);

		// Low half minus high half reduces the product mod 65537. For 65536*2, m=0x20000, so l=0
		// and h=2, and 0-2+1 = -1 masks to 0xFFFF = 65535.
		m =   ((l&0xFFFF) - (h&0xFFFF)) + ((l&0xFFFF) <= (h&0xFFFF) ? 1: 0);
		return (short) (m & 0xFFFF);
	}

	// multiplicative inverse modulo 0x10001 (extended Euclid)
	private static short mulInverse(short z)   {
		int x, y,  t0, t1, q, rem, prev;
		x   = 0x10001; y   = z & 0xFFFF;

		if (y <= 1)  {
			return  z;      // 0 (standing for 0x10000) and 1 are their own inverses
		}

		// t0 tracks the coefficient of z. For z=3 the loop ends with t0=21846, and 3*21846 = 65538
		// = 65537+1.
		t1  = 0;
		t0  = 1;

		while (true) {
			rem = x % y;
			q  = x / y;

			if (rem == 0)  {
				if (t0 < 0) {
					t0 += 0x10001;
				}
				return (short) (t0 & 0xFFFF);
			}

			x = y;
			y = rem;
			prev = t0;
			t0 = t1 - q * t0;
			t1 = prev;
		}
	}

}
