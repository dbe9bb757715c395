// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written from the calls this project makes.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    /**
     * Declares no methods here; the SDK's IMediaObject declares serialize and checkArgs.
     */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
