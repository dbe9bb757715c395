// Stand-in for the Tapjoy SDK's TJError (com.tapjoy), written from the calls this project makes.
package com.tapjoy;

public class TJError {
    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
