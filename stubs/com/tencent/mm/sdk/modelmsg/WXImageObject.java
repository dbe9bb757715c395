// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written from the calls this project makes.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
