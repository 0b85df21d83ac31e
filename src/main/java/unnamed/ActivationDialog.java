/*
 * Shows an in-game paid activation dialog and keeps its state in static fields shared by the UI
 * thread and one worker thread. The constructor reads the saved activation flag from a record
 * store and the texts and URLs from a bundled binary resource, so it must run before
 * showActivatePrompt. Keys, or pointer taps turned into key codes 6 and 7, move the dialog from
 * the info text to the purchase text. The next OK starts a thread that sends an HTTP GET, parses
 * "status=" and "hRet=" from the reply, and saves success. paint draws the box, state-dependent
 * button labels and wrapped text, and reports back the scroll range that key handling uses.
 */
package unnamed;

import game.CMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ActivationDialog {

    /**
     * Overwritten with startUrl by the constructor; in this class it is only printed afterwards.
     */
    public static String urlStr = "  ";
    /**
     * Segments are separated by '&', which drawWrappedText treats as a line break; shown after OK
     * on the info screen.
     */
    public static String purchaseMessage; // 购买确认文案
    /**
     * True while the purchase text is shown; OK in this state starts the network request.
     */
    public static boolean confirmPending; // 等待确认/取消选择
    /**
     * Reset to "" at the start of each request and then set to the text after "status=" in the
     * reply; the failure message shows "-1" when it is still empty.
     */
    private static String statusCode = ""; // 服务器状态码

    /**
     * paint draws no text while this is null; the worker thread also writes it.
     */
    public static String dialogText; // 当前弹窗正文文案

    // 弹窗尺寸
    public static int boxWidth = 210;
    public static int boxHeight = 250;
    /**
     * Recomputed on every paint to centre the box, so handlePointer hit-tests against the last
     * painted position.
     */
    public static int boxX, boxY; // 弹窗位置
    /**
     * Also used as the height of the scroll bar thumb.
     */
    public static final int lineHeight = Metrics.fontSize;
    /**
     * Always zero or negative; it is added to the y of every text row, so -20 shifts the text up
     * by 20 pixels.
     */
    public static int scrollOffset = 0; // 滚动偏移
    /**
     * Text height minus visible height from the last paint; positive only when the text overflows.
     */
    public static int scrollRange = 0; // 滚动范围

    // "确定""返回"按钮文案
    private static String[] buttonLabels = {"确定", "返回"};


    /**
     * Loaded by showActivatePrompt and cleared by hideDialog; corner decorations are drawn only
     * while it is non-null.
     */
    public static Image borderImage;

    private static String responseBody = null;
    public static String infoText = ""; // 激活说明文案
    public static String activeUrl = ""; // 激活接口
    /**
     * Set only when the reply status equals "1301"; that case is reported with freeMessage.
     */
    private static boolean alreadyActivated = false; // 是否已激活
    /**
     * Read from record 1 in the constructor and written back by saveActivated.
     */
    public static boolean activated = false; // 激活状态
    public static boolean confirmMode = false; // 等待用户确认
    public static boolean requestOk = false; // 激活请求成功
    public static boolean requestFailed = false; // 激活请求失败
    /**
     * Set by the worker thread and cleared in sendActivationRequest's finally block; while true,
     * only scroll keys are acted on and no button labels are drawn.
     */
    public static boolean busy = false; // 处理中
    /**
     * These defaults are replaced when loadActiveConfig reads the resource successfully.
     */
    public static String successMessage = "游戏激活成功，已扣费8元！";
    public static String freeMessage = "游戏激活成功，本次激活免费，感谢您的支持！！";
    public static String failMessage = "游戏激活失败！请检查网络设置后尝试重新激活！";
    private static String recordStoreName = "ACTIVE"; // 激活记录

    /**
     * Filled by loadActiveConfig in the fixed read order of the resource.
     */
    public static String gameName;
    public static String provider;
    public static String price;
    public static String startUrl;
    public static String activeUrlPath;



    /**
     * loadActiveConfig has to run before the copies and the message below; otherwise the URLs are
     * null and StringBuffer appends the text "null" for each name.
     */
    public ActivationDialog() {
       loadActivated(); // 读取激活状态
       loadActiveConfig(); // 读取二进制文件
        urlStr = startUrl;
        activeUrl = activeUrlPath;
        purchaseMessage = new StringBuffer()
                .append("尊敬的客户，您即将购买：")
                .append("&")
                .append("游戏名称：")
                .append(gameName)
                .append("&")
                .append("服务提供商：")
                .append(provider)
                .append("&")
                .append("资费说明：")
                .append(price)
                .append("元")
                .append("&")
                .append("点击“确定”按钮确认购买。")
                .append("&")
                .append("中国移动")
                .toString();
        System.out.println("urlStr:" + urlStr);
        System.out.println("activeUrl:" + activeUrl);
    }

    /**
     * Opens the store without creating it, so on a first run activated stays false; otherwise it
     * reads one boolean from record 1. An exception while reading leaves activated unchanged.
     */
    private static void loadActivated() {
        DataInputStream dataInputStream;

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
        } catch (Exception ex) {
        }

        if (recordStore == null) {
            // 没有任何激活记录，标记为未激活
            activated = false;
            return;
        }

        try {
            // Record 1 exists because saveActivated creates the store with a placeholder record
            // before writing it.
            byte[] buf = recordStore.getRecord(1);//第一条记录
            dataInputStream = new DataInputStream(new ByteArrayInputStream(buf));
            activated = dataInputStream.readBoolean();
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Moves the text by 10 pixels and returns true so that handleKey stops there. Example with
     * scrollRange 35: down from -20 gives -30, and down from -30 gives -35 because 30 >= 25.
     */
    private static boolean scrollByKey(int key) {
        switch (Math.abs(key)) {
            case 50: // 上
            case 1:
                scrollOffset += 10;
                // Prevent offsetY to be positive
                scrollOffset = (scrollOffset >= 0) ? 0 : scrollOffset;
                return true;
            case 56: // 下
            case 2:
                // Prevent offsetY to be too big
                scrollOffset = (-scrollOffset >= scrollRange - 10) ? -scrollRange : scrollOffset - 10;
                return true;
        }
        return false;
    }

     /**
      * Taps in the 30x30 squares at the box's bottom-left and bottom-right corners are sent to the
      * canvas as codes 6 and 7, which handleKey treats as OK and back. The bounds are strict, so
      * the edges do not count.
      */
     public static final void handlePointer(int x, int y) {
        if (x > boxX && x < boxX + 30 && y > boxY + boxHeight - 30 && y < boxY + boxHeight) { // 点击"确定"按钮
         CMIDlet.canvas.keyPressed(6);
        }
        if (x > boxX + boxWidth - 30 && x < boxX + boxWidth && y > boxY + boxHeight - 30 && y < boxY + boxHeight) { // 点击"返回"按钮
         CMIDlet.canvas.keyPressed(7);
        }
    }

    /**
     * Scroll keys are checked before busy, so the text can be scrolled while the request runs. The
     * blocks below handle, in order, the info screen, the purchase screen and the result screen,
     * and each returns after its own keys.
     */
    public static final void handleKey(int key) {
        key = Math.abs(key);

        KeyInput.reset();

        // Any key press resets the canvas idle counter.
        GameCanvas.idleTime = 0;
        if (scrollRange > 0) { // 滚动处理
            if (scrollByKey(key))
                return;
        }

        if (key == 0) // 忽略无效按键
            return;

        // 正在处理中不能响应
        if (busy) {
            return;
        }

        // Info screen: back closes the dialog to screen 2, and OK moves to the purchase text. The
        // return keeps the same OK from reaching the purchase block in this call.
        if (confirmMode) {
         if (key == 7) { // 点击"返回"按钮
             scrollOffset = 0;
                dialogText = null;
         GameCanvas.setScreen(2);
                return;
            }
            if (key == 6) { // 点击"确定"按钮
                scrollOffset = 0;
                dialogText = purchaseMessage;
                confirmPending = true;
                confirmMode = false;
                return;
            }
        }

        // 等待确认
        if (confirmPending) {
         if (key == 7) { // 点击"返回"按钮
             // Setting key to -1 keeps the OK check below from matching in this pass.
             key = -1;
             scrollOffset = 0;
                dialogText = infoText;
                confirmMode = true;
                confirmPending = false;
            }

         if (key == 6) { // 点击"确定"按钮
                scrollOffset = 0;
             KeyInput.reset();

                // The 500 ms sleep blocks the calling thread before the worker starts. busy is
                // only set inside the worker.
                try {
                    Thread.sleep(500);
                    new Thread() {
                        public final void run() {
                            dialogText = "|" + "请稍等" + "||" + "游戏激活中...";
                        busy = true;
                         // A success needs hRet "0"; status "1301" also counts as success through
                         // isAlreadyActivated.
                         requestOk = tryActivate();
                         requestOk |= isAlreadyActivated();
                         requestFailed = !requestOk;

                            // Already activated is tested first, so a "1301" reply shows
                            // freeMessage even though requestOk is also true.
                            if (isAlreadyActivated()) {
                                dialogText = null;
                                dialogText = freeMessage;
                                confirmPending = false;
                                activated = true;
                                // 保存激活状态
                             persistActivated();
                         } else if (requestOk) {
                                confirmPending = false;
                                activated = true;
                                // 保存激活状态
                             persistActivated();
                                dialogText = null;
                                dialogText = successMessage;
                            } else {
                                dialogText = null;
                                // An empty status means the reply was not parsed, for example on a
                                // non-200 code or an exception.
                                if (getStatusCode().equals(""))
                                    setStatusCode("-1");
                                dialogText = failMessage + "(" + "状态码" + ": " + getStatusCode() + ")";
                            }
                            // With both flags cleared, paint keeps showing the text only because
                            // requestOk or requestFailed is set.
                            confirmMode = false;
                            confirmPending = false;
                        }
                    }.start();
                } catch (Exception iex) {
                }
            }
            return;
        }

        // Result screen: after a failure, OK goes back to the info text and back leaves to screen
        // 2. After success only back works, leading to screen 4. Before any request, keys reaching
        // here do nothing.
        if (!alreadyActivated && !requestOk) {
            if (requestFailed) {
             if (key == 6) { // 点击"确定"按钮
                 scrollOffset = 0;
                    requestFailed = false;
                    confirmMode = true;
                    dialogText = infoText;
                }
             if (key == 7) { // 点击"返回"按钮
                 scrollOffset = 0;
                    dialogText = null;
                    requestFailed = false;
                GameCanvas.setScreen(2);
                }
            }
            return;
        } else {
         if (key == 7) { // 点击"返回"按钮
             scrollOffset = 0;
             KeyInput.reset();
             GameCanvas.setScreen(4);
                return;
            }
        }
    }

    public static final void paint(Graphics g) {
        if (!GameCanvas.dialogActive)
            return;

        GameCanvas.drawSceneBackground(g);

        // The box is centred on a fixed 240x320 area: 210x250 gives boxX 15 and boxY 35.
        boxX = (240 - boxWidth) / 2;
        boxY = (320 - boxHeight) / 2;
        drawFrame(g, new int[]{boxX, boxY, boxWidth, boxHeight});

        if (confirmMode || requestFailed || requestOk || confirmPending) {
            if (dialogText == null)
                return;
            // Text area inset 10 pixels left and right and 6 from the top; its height leaves one
            // font row plus 20 pixels for the button labels.
            int[] framedRect = new int[]{boxX + 10,
                    boxY + 6,
                    boxWidth - 20,
                    boxHeight - Metrics.fontSize - 20};

            // 绘制文本
            g.setColor(16756480);
            int[] borderRect = new int[]{framedRect[0] - 3,
                    framedRect[1] - 3,
                    framedRect[2] + 6,
                    framedRect[3] + 6};
            // Labels are drawn before the clip is narrowed, so they are not clipped to the text
            // border.
            String[] buttonText = getButtonLabels();
            if (buttonText[0] != null)
                g.drawString(buttonText[0], boxX + 2,
                        boxHeight + boxY - 2, Graphics.BOTTOM | Graphics.LEFT);
            if (buttonText[1] != null)
                g.drawString(buttonText[1], boxX + boxWidth - 2,
                        boxHeight + boxY - 2, Graphics.BOTTOM | Graphics.RIGHT);

            g.setClip(borderRect[0], borderRect[1], borderRect[2] + 1, borderRect[3] + 1);
            drawBorder(g, borderRect, 16776960);

            // Handle text scrolling
            if (scrollRange > 0)
                drawScrollBar(g, framedRect);
            else
                scrollOffset = 0;

            // drawWrappedText sets its own clip to the text area and returns the height the text
            // needs.
            int offsetY = drawWrappedText(g, dialogText, scrollOffset, framedRect,
                    Graphics.TOP | Graphics.HCENTER, 16756480);
            // Used on the next frame and by key handling. Example: text needing 300 pixels in a
            // 200-pixel area gives 100.
            scrollRange = offsetY - framedRect[3];
        }
    }

    /**
     * A 3-pixel track right of the text area. Thumb y = |offset*(height-lineHeight)/range|: offset
     * -50, height 200, lineHeight 16 and range 100 give 92. Division by zero cannot occur because
     * paint calls this only when scrollRange > 0.
     */
    private static void drawScrollBar(Graphics g, int[] rect) {
        g.setColor(16756480);
        g.drawRect(rect[0] + rect[2], rect[1], 3, rect[3]);
        int offsetY = Math.abs((scrollOffset * (rect[3] - lineHeight)) / scrollRange);
        g.fillRect(rect[0] + rect[2], rect[1] + offsetY, 3, lineHeight);
    }

    /**
     * Null entries are skipped by paint. After success only the back label appears, matching
     * handleKey, which reacts only to code 7 there.
     */
    private static String[] getButtonLabels() {
        String[] captions = new String[2];
        if (busy)
            return captions;
        if (confirmMode || confirmPending) {
            captions[0] = buttonLabels[0]; // OK
            captions[1] = buttonLabels[1]; // Cancel
        } else if (alreadyActivated || requestOk) {
            captions[1] = buttonLabels[1]; // Cancel
        } else if (requestFailed) {
            captions[0] = buttonLabels[0]; // OK
            captions[1] = buttonLabels[1]; // Cancel
        }
        return captions;
    }

    private static void drawFrame(Graphics g, int[] rect) {
        drawBox(g, rect, -2060901335, 16756480);
    }
    
    /**
     * A colour of -1 skips the fill or the border.
     */
    public static final void drawBox(Graphics g, int[] rect, int fillColor, int borderColor) {
        if (fillColor != -1)
            DrawUtil.fillAlphaRect(g, rect[0], rect[1], rect[2], rect[3], fillColor);
        if (borderColor != -1)
            drawBorder(g, rect, borderColor);
    }
    
    /**
     * The rectangle outline is always drawn. When borderImage is loaded, a copy is also centred on
     * each corner, each with its own drawRegion transform value and a one- or two-pixel nudge.
     */
    public static final void drawBorder(Graphics g, int[] rect, int color) {
        g.setColor(color);
        g.drawRect(rect[0], rect[1], rect[2], rect[3]);
        final int corner1 = 0;
        final int corner2 = 5;
        final int corner3 = 6;
        final int corner4 = 7;
        int x = rect[0];
        int y = rect[1];

        if (borderImage != null) {
            int imageWidth = borderImage.getWidth();
            int imageHeight = borderImage.getHeight();
            // top left
            g.drawRegion(borderImage, 0, 0, imageWidth, imageHeight, corner1, x - imageWidth / 2 + 1, y - imageHeight / 2 + 1, Graphics.TOP | Graphics.LEFT);
            // bottom left
            g.drawRegion(borderImage, 0, 0, imageWidth, imageHeight, corner3, x - imageWidth / 2 + 2, y + rect[3] - imageHeight / 2 - 1, Graphics.TOP | Graphics.LEFT);
            // top right
            g.drawRegion(borderImage, 0, 0, imageWidth, imageHeight, corner2, x + rect[2] - imageWidth / 2, y - imageHeight / 2, Graphics.TOP | Graphics.LEFT);
            // bottom right
            g.drawRegion(borderImage, 0, 0, imageWidth, imageHeight, corner4, x + rect[2] - imageWidth / 2, y + rect[3] - imageHeight / 2 - 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draw wrapped text
     *
     * @param g      Graphics
     * @param text   segments separated by & or |
     * @param offset int
     * @param rect   int[]
     * @param anchor int
     * @param color  int
     * @return int
     */
    public static final int drawWrappedText(Graphics g, String text, int offset, int[] rect,
                                            int anchor, int color) {
        // Width is estimated as fontSize per character. With width 190 and fontSize 16, 11
        // characters fit (176), and the 12th (192) forces a wrap. Rows advance by font height + 1,
        // and offset shifts every row. With nothing drawn the result is -rect[1], which keeps
        // scrollRange non-positive.
        int charWidth = 0;
        int startX = 0;
        int startY = 0;
        int idx = 0;
        int idx3 = 0;
        int wrappedHeight = 0;

        int maxWidth = rect[2];
        String tempString = null;
        startY = rect[1];
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        for (idx = 0; idx < text.length(); idx++) {
            charWidth += Metrics.fontSize;//正常字符宽度
            // A separator closes the pending segment, without the separator itself. That segment
            // is drawn only when the next ordinary character reaches the drawing block below.
            if (text.charAt(idx) == '&' || text.charAt(idx) == '|') { // parse "&" and "|"
                tempString = text.substring(idx3, idx - 1 + 1);
                idx3 = idx + 1;
                charWidth = 0;
            } else {
                if (charWidth > maxWidth) { // wrap
                    // Stepping back makes the loop process the overflowing character again as the
                    // first of the next row.
                    idx--; // this char starts the next row
                    tempString = text.substring(idx3, idx + 1);
                    charWidth = 0;
                    idx3 = idx + 1; // for next part
                } else {
                    // The last character flushes the remaining text as a final row.
                    if (idx == text.length() - 1) { // stop at end of whole text
                        tempString = text.substring(idx3, idx + 1);
                        charWidth = 0;
                    }
                }
                if (tempString != null) {
                    startX = alignRect(rect, anchor)[0]; // Align string segment

                    // Draw string, offset by scroll
                    g.setColor(color);
                    g.drawString(tempString, startX, startY + offset, anchor);

                    wrappedHeight = startY += (g.getFont().getHeight() + 1);
                    tempString = null;
                }
            }
        }

        // Total height of all drawn rows: 5 rows with a 16-pixel font give 85.
        return wrappedHeight - rect[1];
    }

    /**
     * Align drawing rectangle
     *
     * @param rect   bounding box
     * @param anchor alignment of position
     * @return position
     */
    public static final int[] alignRect(int[] rect, int anchor) {
        // Turns the rectangle into the anchor point for drawString: HCENTER adds half the width
        // (25 + 190>>1 = 120), RIGHT adds the full width, and BOTTOM adds the height.
        int pos[] = new int[2];

        pos[0] = rect[0];
        pos[1] = rect[1];
        if ((anchor & Graphics.BOTTOM) != 0)
            pos[1] += rect[3];

        if ((anchor & Graphics.HCENTER) != 0)
            pos[0] += (rect[2] >> 1);
        else if ((anchor & Graphics.RIGHT) != 0)
            pos[0] += rect[2];

        return pos;
    }
    /**
     * Resets the status and the already-activated flag, then sends a GET to activeUrl. A non-200
     * code returns false with an empty status. Otherwise it returns true only when the reply holds
     * "hRet=0" ended by '\r'.
     */
    private static boolean sendActivationRequest() {
        HttpConnection fuck = null;
        InputStream fuckyou = null;
        statusCode = "";
        alreadyActivated = false;
        try {
            fuck = (HttpConnection) Connector.open(activeUrl);
            Thread.yield();

            fuck.setRequestMethod(HttpConnection.GET);
            fuck.setRequestProperty("User-Agent", "ASTR036_TD");
            fuck.setRequestProperty("Accept-Charset", "UTF-8");
            fuck.setRequestProperty("X-Online-Host", "   ");
            fuck.setRequestProperty("Content-Type", "text/xml");
            fuck.setRequestProperty("Accept", "*/*");

            // Check server response code
            int responseCode = fuck.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK)
                return false;

            fuckyou = fuck.openInputStream();
            responseBody = readStream(fuckyou);
            fuckyou.close();
            fuck.close();

            // Example: a reply containing "status=1301\r" gives statusCode "1301".
            statusCode = extractBetween(responseBody, "status=", "\r");
            alreadyActivated = statusCode.equals("1301");

            busy = false;

            return extractBetween(responseBody, "hRet=", "\r").equals("0");
        } catch (Exception ex) {
            busy = false;
            return false;
        } finally {
            // Runs on every exit path, so busy is always cleared and the dialog is marked for
            // repaint.
            busy = false;
            // Force to repaint screen
            GameCanvas.dialogActive = true;

            // Close connection
            try {
                // The stream and connection may already be closed on the success path; any
                // exception here is ignored.
                if (fuckyou != null)
                    fuckyou.close();
                if (fuck != null)
                    fuck.close();
            } catch (Exception iex) {
            }
        }
    }
    /**
     * Each byte becomes one char with no charset decoding, until read returns -1.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        int ch;
        StringBuffer stringBuffer = new StringBuffer();
        while ((ch = inputStream.read()) != -1) {
            stringBuffer.append((char) ch);
        }
        return stringBuffer.toString();
    }
    /**
     * Returns the text between the first start and the next finish after it, or "" if either is
     * missing. For "hRet=0\r", start "hRet=" and finish "\r", the result is "0".
     */
    public static final String extractBetween(String text, String start, String finish) {
        int startPos;
        if ((startPos = text.indexOf(start)) > -1)
            startPos += start.length();
        int finishPos = text.indexOf(finish, startPos);

        if (startPos > -1 && finishPos > -1)
            return (text.substring(startPos, finishPos));
        return ("");
    }

    // ================================================================================
    // Public interface
    // ================================================================================
    public static final void showActivatePrompt() {
        // The image is loaded only once per show; a load failure leaves it null, so the corners
        // are skipped.
        if (borderImage == null) {
            try {
                borderImage = Image.createImage("/bin/sp/border.png");
            } catch (IOException ex) {
            }
        }
        // Puts the dialog into the info state with the text built by loadActiveConfig.
        confirmMode = true;
        dialogText = infoText;
    }

    /**
     * Clears the result flags and sets confirmMode, so the next paint shows the info state again.
     * The border image is reloaded on the next show.
     */
    public static final void hideDialog() {
        borderImage = null;
        // Clear flags
        confirmMode = true;
        requestOk = false;
        requestFailed = false;
    }

    /**
     * -- 保存激活状态
     */
    private static void saveActivated() {
        ByteArrayOutputStream byteOutputStream;
        DataOutputStream dataOutputStream;
        RecordStore recordStore = null;
        try {
            // Opening without create fails on the first save, so the store is then created below.
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
        } catch (Exception ex) {
        }

        // 新建
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                // A one-byte placeholder gives record 1 a target for setRecord.
                recordStore.addRecord(new byte[]{0}, 0, 1);
            } catch (Exception ex) {
            }
        }

        // 写进存档
        try {
            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);
            try {
                // The record holds only this one boolean, which loadActivated reads back.
                dataOutputStream.writeBoolean(activated);
            } catch (Exception ex1) {
            }

            dataOutputStream.close();
            byte[] buf = byteOutputStream.toByteArray();

            recordStore.setRecord(1, buf, 0, buf.length);
            recordStore.closeRecordStore();
            byteOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 读取二进制文件 的 信息
    private void loadActiveConfig() {
       // The resource holds eight UTF strings in the order read below, followed by a boolean that
       // is read and discarded. On any read error, the fields not yet read keep their earlier
       // values.
       DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bin/active.bin"));
       try {
              gameName = dataInputStream.readUTF();
              provider = dataInputStream.readUTF();
              price = dataInputStream.readUTF();
              successMessage = dataInputStream.readUTF();
              freeMessage = dataInputStream.readUTF();
              failMessage = dataInputStream.readUTF();
              startUrl = dataInputStream.readUTF();
              activeUrlPath = dataInputStream.readUTF();
              // '|' separators become line breaks in drawWrappedText.
              infoText = new StringBuffer()
                     .append("游戏名称：")
                     .append(gameName)
                     .append("|")
                     .append("服务提供商：")
                     .append(provider)
                     .append("|")
                     .append("资费说明：")
                     .append(price)
                     .append("元")
                     .append("|")
                     .append("点击确定按钮确定购买。一次激活，终身使用，激活需联网，如您曾激活过本游戏则此次激活不扣费")
                     .toString();
              new StringBuffer()
                     .append("尊敬的客户，您即将购买：")
                     .append("|")
                     .append("游戏名称：")
                     .append(gameName)
                     .append("|")
                     .append("服务提供商：")
                     .append(provider)
                     .append("|")
                     .append("资费说明：")
                     .append(price)
                     .append("元")
                     .append("|")
                     .append("点击确定按钮确定购买。")
                     .append("|")
                     .append("中国移动")
                     .toString();
              dataInputStream.readBoolean();
       } catch (
               Exception e) {
              e.printStackTrace();
       }
    }


    /**
     * A blocking network call, so handleKey runs it on a worker thread.
     */
    public static final boolean tryActivate() {
        return sendActivationRequest();
    }

    public static final boolean isAlreadyActivated() {
        return alreadyActivated;
    }

    public static final void persistActivated() {
        saveActivated();
    }

    public static final String getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the value it was given.
     */
    public static final String setStatusCode(String statusCode) {
        ActivationDialog.statusCode = statusCode;
        return statusCode;
    }
}
