/*
 * Encodes a text parameter as a square QR code PNG entirely in memory. It stores the image bytes,
 * wrapped as a file data set with the chosen name, as this node's data, and the response always
 * reports one success.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;

import org.springframework.stereotype.Service;

/**
 * 把文字（text）编成二维码 PNG 图片（size 像素见方，默认 256；fileName）
 */
@Service("qrCodeOperation")
public class QrCodeOperation implements BizOperation {

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        // ZXing's QRCodeWriter rejects empty contents with an IllegalArgumentException, so with
        // the empty default the node fails unless text resolves to something.
        String text = OptNodeParamUtil.getStringParam(bizOptNode, transform, "text", "");
        int size = OptNodeParamUtil.getIntParam(bizOptNode, transform, "size", 256);
        String fileName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileName", "qrcode.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Width and height are both size. If size is smaller than the code's modules plus quiet
        // zone need, ZXing enlarges the matrix, so 256 is a minimum rather than an exact size. The
        // UTF-8 hint lets non-ASCII text be encoded.
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
            Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")), "PNG", out);
        bizModel.putDataSet(bizOptNode.getId(), new FileDataSet(fileName, out.size(), out).getData());
        return BizOptUtil.createResponseSuccessData(1);
    }
}
