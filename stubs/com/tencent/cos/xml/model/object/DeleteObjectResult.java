// Stand-in for Tencent COS's DeleteObjectResult (com.tencent.cos.xml.model.object).
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlResult;

public class DeleteObjectResult extends CosXmlResult {
}
