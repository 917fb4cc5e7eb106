package ValviTec;

public interface AlgorithmSpec extends DataHandler, Disposable
{
}
