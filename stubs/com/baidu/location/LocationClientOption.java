// Stand-in for the Baidu Location SDK's LocationClientOption (com.baidu.location): the request
// settings. The stand-in LocationClient uses openGps and scanSpan; the coordinate type and product
// name are kept only.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps = false;
    String coorType = "gcj02";
    String prodName = "";
    int scanSpan = 0;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
