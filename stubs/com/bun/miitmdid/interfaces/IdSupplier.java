// Stand-in for the MSA device identifier SDK (com.bun.miitmdid), written from the calls this project makes.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();
}
