// Stand-in for the Vivo union SDK (com.vivo.unionsdk.open), written from the calls this project makes.
package com.vivo.unionsdk.open;

import java.util.List;

public interface MissOrderEventHandler {
    void process(List<OrderResultInfo> orderResultInfos);
}
