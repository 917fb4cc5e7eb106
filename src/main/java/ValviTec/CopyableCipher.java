package ValviTec;

public class CopyableCipher extends SpongeDigestBase
{
    public CopyableCipher() {
        this.digestBits = 224;
        this.rateBytes = 144;
        try {
            this.init();
        }
        catch (Exception e) {
            return;
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        final CopyableCipher copyTo = new CopyableCipher();
        this.copyTo(copyTo);
        return copyTo;
    }
}
