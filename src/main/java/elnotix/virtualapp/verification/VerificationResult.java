/*
 * Closed result type: the private constructor means only the nested Success and Fail can extend
 * it, so every result is one of the two, each carrying the reply data.
 */
package elnotix.virtualapp.verification;

public class VerificationResult<T> {
    private VerificationResult() {}

    public static final class Success<T> extends VerificationResult<T> {
        public T data;
        public Success(T data){
            this.data = data;
        }
    }

    public static final class Fail<T> extends VerificationResult<T> {
        public T data;
        public Fail(T data){
            this.data = data;
        }
    }
}
