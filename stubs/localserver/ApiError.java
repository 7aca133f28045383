/*
 * Part of the local server that stands in for the outside servers the program talks to (cloud drive
 * web and open APIs, passport, member service, the program's backend). An error answer: HTTP
 * status plus the JSON {code, message} those servers send.
 */
package localserver;

public class ApiError extends RuntimeException {
    public final int status;
    public final String code;

    public ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public static ApiError notFound(String what) {
        return new ApiError(404, "NotFound.File", "The resource " + what + " cannot be found.");
    }

    public static ApiError bad(String code, String message) {
        return new ApiError(400, code, message);
    }
}
