/*
 * Unchecked exception carrying an integer status code next to its message, so callers can branch
 * on the code; each constructor passes message or cause to RuntimeException and stores the code.
 */
package ads.webview;

public class ApiException extends RuntimeException{
    
    public int code;
    
    public ApiException(int code, String message)
    {
        super(message);
        this.code = code;
    }
    
    public int getCode()
    {
        return code;
    }
    
    public ApiException(final int code, String message, Throwable cause)
    {
        super(message, cause);
        
        this.code = code;
    }
    
    public ApiException(final int code, Exception e)
    {
        super(e);
        this.code = code;
    }
}
