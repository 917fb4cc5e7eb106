/*
 * Binary tree node for building Huffman codes: a leaf stores a symbol and its weight, and an
 * internal node joins two subtrees, taking the sum of their weights and symbol -1. writeCodes
 * recurses through the finished tree so that each symbol receives its code length. For example, if
 * called on a root holding two leaves with depth 0, it records a length of 1 for each.
 */
package ValviTec;

class HuffmanNode {
   public int weight;
   public int symbol;
   public HuffmanNode left;
   public HuffmanNode right;


   public HuffmanNode(int weight, int symbol) {
      this.weight = weight;
      this.symbol = symbol;
      this.left = null;
      this.right = null;
   }

   public HuffmanNode(HuffmanNode left, HuffmanNode right) {
      this.left = left;
      this.right = right;
      this.weight = left.weight + right.weight;
      this.symbol = -1;
   }

   // Stores each leaf's depth, i.e. its code length, at the index of its symbol.
   public void writeCodes(byte[] codeLengths, int depth) {
      if(this.left == null) {
         codeLengths[this.symbol] = (byte)depth;
      } else {
         this.left.writeCodes(codeLengths, depth + 1);
         this.right.writeCodes(codeLengths, depth + 1);
      }

   }
}
