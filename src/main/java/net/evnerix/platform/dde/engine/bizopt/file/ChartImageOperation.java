/*
 * Draws a bar or line chart of data rows into a PNG held in memory and stores it as the node's
 * file data set. The image is filled white, the two axes are drawn, and each row's value is scaled
 * against the largest value. The rows share the plot width in equal integer-width slots, and each
 * row gets a mark and a label at the bottom.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;

/**
 * 把数据行（data）画成 PNG 统计图（fileName）：每行一项，名称取 labelField，数值取 valueField；
 * chartType 为 bar（柱状图，默认）或 line（折线图），图宽 width、高 height
 */
public class ChartImageOperation implements BizOperation {

    /**
     * The margin sets the layout: the y axis sits at x=40, the top of the axis at y=20, the x axis
     * at height-40, and labels at height-20.
     */
    private static final int MARGIN = 40;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        List<Map<String, Object>> rows = DataSetOptUtil.objectToDataList(OptNodeParamUtil.getParam(bizOptNode, transform, "data"));
        String labelField = OptNodeParamUtil.getStringParam(bizOptNode, transform, "labelField", "label");
        String valueField = OptNodeParamUtil.getStringParam(bizOptNode, transform, "valueField", "value");
        // Only the exact value "line" picks a line chart; any other value draws bars.
        boolean line = "line".equals(OptNodeParamUtil.getStringParam(bizOptNode, transform, "chartType", "bar"));
        int width = OptNodeParamUtil.getIntParam(bizOptNode, transform, "width", 640);
        int height = OptNodeParamUtil.getIntParam(bizOptNode, transform, "height", 400);
        String fileName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileName", "chart.png");

        // Width and height must be positive, or BufferedImage throws IllegalArgumentException.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        // An RGB image starts black, so the background is painted white first.
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        // The x axis runs from (40, h-40) to (w-20, h-40), and the line below draws the y axis
        // from (40, 20) down to the same corner.
        g.drawLine(MARGIN, height - MARGIN, width - MARGIN / 2, height - MARGIN);
        g.drawLine(MARGIN, MARGIN / 2, MARGIN, height - MARGIN);
        // Values that are missing or not numeric count as 0; with no rows, max is 0.
        double max = rows.stream().mapToDouble(r -> NumberBaseOpt.castObjectToDouble(r.get(valueField), 0)).max().orElse(0);
        // The usable width is w-60, divided by integer division: with 640 and 5 rows, each slot is
        // 580/5 = 116.
        int slot = rows.isEmpty() ? 0 : (width - MARGIN * 3 / 2) / rows.size();
        // With height 400, plotHeight is 340, so the largest value reaches y = 400-40-340 = 20,
        // the top of the y axis.
        int plotHeight = height - MARGIN * 3 / 2;
        int prevX = -1;
        int prevY = -1;
        for (int i = 0; i < rows.size(); i++) {
            double value = NumberBaseOpt.castObjectToDouble(rows.get(i).get(valueField), 0);
            // The value is scaled linearly: 50 of max 200 gives round(0.25*340) = 85 pixels. A max
            // of 0 or less flattens every mark to the axis.
            int barHeight = max <= 0 ? 0 : (int) Math.round(value / max * plotHeight);
            int x = MARGIN + i * slot;
            int y = height - MARGIN - barHeight;
            g.setColor(new Color(0x3B7DD8));
            if (line) {
                g.setStroke(new BasicStroke(2));
                if (prevX >= 0) {
                    // The first point has prevX -1, so it gets a dot only; each later point is
                    // joined to the previous slot's centre.
                    g.drawLine(prevX, prevY, x + slot / 2, y);
                }
                // A 6-pixel dot is centred on the point at the middle of the slot.
                g.fillOval(x + slot / 2 - 3, y - 3, 6, 6);
                prevX = x + slot / 2;
                prevY = y;
            } else {
                // A bar takes 3/4 of the slot and is offset by 1/8: with slot 116, it starts 14
                // pixels in and is 87 wide.
                g.fillRect(x + slot / 8, y, slot * 3 / 4, barHeight);
            }
            g.setColor(Color.DARK_GRAY);
            // A missing label prints as an empty string; the text lines up with the start of the
            // bar, not its centre.
            g.drawString(StringBaseOpt.castObjectToString(rows.get(i).get(labelField), ""), x + slot / 8, height - MARGIN / 2);
        }
        // The graphics context is released before encoding, so the PNG contains every finished
        // draw.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        // The size stored with the file is the number of PNG bytes in the buffer.
        bizModel.putDataSet(bizOptNode.getId(), new FileDataSet(fileName, out.size(), out).getData());
        // The success count is the number of rows drawn.
        return BizOptUtil.createResponseSuccessData(rows.size());
    }
}
