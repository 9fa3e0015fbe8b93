package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;
import com.dralenia.peig_core.PeigCoreAimIdRecord;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.util.res.PeigRes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WebGuiPrototype extends WebGuiBase  {
    private PeigRes peigRes;


    protected PeigCommand screenType = PeigCommand.MAIN;
    protected PeigCommand lastScreen = PeigCommand.MAIN;

    protected String dialog = null;

    protected ArrayList<HtmlButton> pinButtons= new ArrayList<>();



    @Override
    public byte[] htmlBluetoothSelector() {
        Log.d("WebGuiPrototype","htmlBluetoothSelector");

        byteAnswer= null;
        initBtListening();
        lastScreen= screenType;
        screenType= PeigCommand.AUTH;
        setDisplayMode(DisplayMode.AUTH);

        cleanButtons();

        getBtList();



        String infoText= peigRes.get_lf_bt_select_device_desc();
        String selectText= peigRes.get_lf_bt_select_device();


        infoText= "<div class=' '>"+infoText+"</div>";
        selectText= "<div class=' '>"+selectText+"</div>";

        // the device list is rendered in place of the BTLIST marker
        dialog = infoText+selectText+"</div>/*BTLIST*/</div></div>";


        refreshResources();

        // wait until a device is selected or the dialog is closed
        while (byteAnswer ==null && dialog!= null) {

            try {
                Thread.sleep(1000);
                refreshResources();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // The previous screen is restored only after the wait ends. The listening started by
        // initBtListening is always paired with this destroy call.
        screenType= lastScreen;
        destroyBtListening();

        return byteAnswer;
    }

    protected ArrayList<DeviceInfo> getBtList() {
        return  new ArrayList<>();
    }

    /**
     * This is rebuilt on every render. pinButtons is replaced first, so buttons from an earlier
     * list never remain selectable. If the list is null, only the two empty wrapper divs are
     * returned.
     */
    protected String htmlRenderBtList() {

        StringBuilder sb= new StringBuilder();

        sb.append("<div class=''>");

        sb.append("<div class=''>");

        ArrayList<DeviceInfo> btList = getBtList();

        pinButtons= new ArrayList<>();

        if (btList != null) {

            int cnt = 0;
            for (DeviceInfo device : btList) {

                sb.append("<div class=''>");

                sb.append("<div class=''>");
                HtmlButton button;
                button= addPinButton(cnt, "device-"+device.getName(), device.getUuid(), ButtonType.SELECTION);
                // A device of type 1 gets the first icon. Every other type value gets the second
                // icon.
                if (device.getType() == 1) {
                    button.setText("<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'>" +
                            " <title>bluetooth</title>" +
                            " <g id='bluetooth' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd' stroke-linejoin='round'> " +
                            "<polyline id='Path-145' stroke='#ffffff' stroke-linecap='round' points='18.5 29 28.5 19 23.5 14 23.5 34 28.5 29 18.5 19'></polyline> " +
                            "<path d='M34.5,24 C38.918278,24 42.5,27.581722 42.5,32 C42.5,36.418278 38.918278,40 34.5,40 L34.5,40 L34.5,40 L34.5,24 Z' id='Rectangle' stroke='#ffffff'></path> " +
                            "<path d='M5.5,24 C9.918278,24 13.5,27.581722 13.5,32 C13.5,36.418278 9.918278,40 5.5,40 L5.5,40 L5.5,40 L5.5,24 Z' id='Rectangle' stroke='#ffffff' transform='translate(9.500000, 32.000000) scale(-1, 1) translate(-9.500000, -32.000000) '></path> " +
                            "<path d='M40,23 C40,14.163444 32.836556,7 24,7 C15.163444,7 8,14.163444 8,23' id='Path' stroke='#ffffff' stroke-linecap='round'></path> " +
                            "</g> " +
                            "</svg>");
                } else {
                    button.setText("<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'>" +
                            " <title>bluetooth</title>" +
                            " <g id='bluetooth' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd'> " +
                            "<polyline id='Path-145' stroke='#fff' fill-rule='nonzero' points='15.5 33 33.5 15 24.5 6 24.5 42 33.5 33 15.5 15'></polyline> " +
                            "</g> " +
                            "</svg>");
                }

                sb.append(button.html());
                sb.append("</div>");

                sb.append("<div class=''>");
                button= addPinButton(cnt, "device-"+device.getName(), device.getUuid(), ButtonType.SELECTION);
                // Only the device name is escaped, because it is the one part of the markup that
                // comes from outside.
                button.setText(escapeHtml(device.getName()));
                sb.append(button.html());
                sb.append("</div>");

                sb.append("</div>");

                cnt++;


            }

        }

        sb.append("</div>");

        sb.append("</div>");

        return sb.toString();
    }


    /**
     * A null input returns null. Only the five characters listed are replaced, so "A&B<C" becomes
     * "A&amp;B&lt;C". All other characters are copied unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private byte[] byteAnswer= null;

    @Override
    public int htmlFingerprintTouchId(String dialogTitle, String dialogMessage, String cancelCaption){
        Log.d("WebGuiPrototype","htmlFingerprintTouchId");
        byteAnswer= null;
        lastScreen= screenType;
        screenType= PeigCommand.AUTH;
        setDisplayMode(DisplayMode.AUTH);
        cleanButtons();

        StringBuilder sb= new StringBuilder();
        String firstButton = "<svg><use xlink:href='sprite.svg#icon-chevron-left'></use></svg>";
        sb.append(createCancelButton(firstButton,null));
        sb.append("<div class=' '>"+dialogTitle+"</div>");
        sb.append("<div class=' '>"+dialogMessage+"</div>");
        sb.append("</div>");


        // The dialog is captured before the cancel button below is appended, so that button is not
        // part of the stored dialog.
        dialog= sb.toString();
        sb.append(addButton(getPeigRes().get_cancel(), 0, null, "btn btn-secondary  btn-1 ").html());
        refreshResources();

        // poll until the fingerprint is verified or the dialog is closed
        while (dialog != null) {

            try {

                int res = verifyFingerprintTouchId();
                if (res >-1) {

                    dialog= null;
                    screenType= lastScreen;

                    return res;
                }

                Thread.sleep(1000);
                refreshResources();
            } catch (InterruptedException e) {
            }

        }
        // The dialog was closed before any result arrived, which is reported as 0. An interrupt is
        // ignored without any output.
        dialog= null;

        screenType= lastScreen;
        return 0;

    }




    @Override
    public byte[] htmlNfc(String dialogTitle, String dialogMessage, String cancelCaption){
        Log.d("WebGuiPrototype","htmlNfc");
        byteAnswer= null;
        lastScreen= screenType;
        screenType= PeigCommand.AUTH;
        setDisplayMode(DisplayMode.AUTH);
        cleanButtons();

        StringBuilder sb= new StringBuilder();
        String firstButton = "<svg><use xlink:href='sprite.svg#icon-chevron-left'></use></svg>";
        // Both cancel actions call cancelVerifyNfc, which is the only way shown to end the
        // blocking verifyNfc call below.
        sb.append(createCancelButton(firstButton,new Runnable() {
            @Override
            public void run() {
                System.out.println("this = " + this);
                cancelVerifyNfc();
            }
        }));
        sb.append("<div class=' '>"+dialogTitle+"</div>");
        sb.append("<div class=' '>"+dialogMessage+"</div>");




        dialog= sb.toString();


        sb.append(addButton(getPeigRes().get_cancel(), 0, new Runnable() {
            @Override
            public void run() {
                cancelVerifyNfc();
            }
        }, "btn btn-secondary  btn-1 ").html());

        refreshResources();

        // If the dialog was already closed during the refresh, no NFC read is started and null is
        // returned.
        if (dialog!= null) {
            byte[] result= verifyNfc();

            dialog= null;

            screenType= lastScreen;

            return result;
        } else {
            screenType= lastScreen;
            return null;
        }


    }


    @Override
    public char[] confirmGenericTransactionWithSelection(char[] signingName, String title, List<PeigCoreAimIdRecord> accepted) {
        lastScreen = screenType;
        screenType = PeigCommand.AUTH;
        setDisplayMode(DisplayMode.AUTH);

        System.out.print("TODO");
        return null;
    }


    protected String ubcIdSelector= null;


    public String getUbcIdSelector() {
        return ubcIdSelector;
    }

    public void setUbcIdSelector(String ubcIdSelector) {
        this.ubcIdSelector = ubcIdSelector;
    }

    public void saveUserCommand(String type, String method) {
        saveUserCommand(type, method, null);
    }
    /**
     * An existing USER or USER_TEST command is reused. Its first method is the only one changed.
     * If that command has no methods, a new command is built instead.
     */
    public void saveUserCommand(String type, String method, String scriptText) {
    ServerCommand serverCommand1= getUserCommand();

        if (serverCommand1!= null) {
            Iterator<ServerMethod> iterator = serverCommand1.getMethods().getList().iterator();
            // only the first method of an existing user command is updated
            if (iterator.hasNext()) {
                ServerMethod cmd = iterator.next();
                // TEST clears both the cached script and its time. SAVE clears only the script.
                // Both mark the command as USER_TEST.
                if ("TEST".equals(type)) {
                    serverCommand1.setType(ControlType.USER_TEST);
                    cmd.setCachedScript(null);
                    cmd.setCachedScriptTime(0);
                } else if ("SAVE".equals(type)) {
                    serverCommand1.setType(ControlType.USER_TEST);
                    cmd.setCachedScript(null);
                } else if ("DELETE".equals(type)) {
                    // DELETE leaves the command untouched and stores nothing.
                    return;
                } else {
                    editMethod(cmd, type, method, scriptText);
                }
                getServerCommands().insertOrUpdate(serverCommand1);
                return;
            }
        }

        // A new command always starts with a LOGIN method and the variables "login" and
        // "password". It is stored even when editMethod ignores the given type.
        ServerCommand cmd= new ServerCommand();
        cmd.setType(ControlType.USER);
        cmd.setName(StringUtils.parseServerAddress(getContentUrl()));
        cmd.setDisplayName("User: "+ StringUtils.parseServerAddress(getContentUrl()));
        cmd.setUrl(getContentUrl());
        cmd.setSpid(StringUtils.parseServerAddress(getMyPeigAddress()));

        cmd.setSecurity(1);

        cmd.setIcon(getBrowserIcon());

        {
            ServerMethod method1 = new ServerMethod();
            method1.setUrl(getContentUrl());
            method1.initCustomScript();
            method1.setType(CommandType.LOGIN);
            cmd.setMethods(new ServerMethods());
            cmd.setVariables(new ServerVars());

            ServerVar var = new ServerVar();
            var.setName("login");
            var.setText("login");
            cmd.getVariables().getList().add(var);

            var = new ServerVar();
            var.setName("password");
            var.setText("password");
            cmd.getVariables().getList().add(var);

            cmd.getMethods().getList().add(method1);

            editMethod(method1, type, method, scriptText);

        }

        getServerCommands().insertOrUpdate(cmd);
    }

    /**
     * The type maps to a script slot: login is 0, password is 1, button is 2. Any other type
     * returns early, and processCustomScript is not run.
     */
    private void editMethod(ServerMethod method1, String type, String method, String scriptText) {
        int idx = 0;
        if ("login".equals(type)) {
            idx = 0;
        } else if ("password".equals(type)) {
            idx = 1;
        } else if ("button".equals(type)) {
            idx = 2;
        } else {
            return;
        }

        method1.setCustomScript(idx, method, scriptText);
        method1.processCustomScript();
    }

    /**
     * This returns the first command of type USER or USER_TEST in list order, or null if there is
     * none.
     */
    public ServerCommand getUserCommand() {
        ServerCommand serverCommand1 = null;

        for (ServerCommand cmd : this.getServerCommands().getServerCommands()) {
            if (cmd.getType() == ControlType.USER || cmd.getType() == ControlType.USER_TEST) {
                serverCommand1 = cmd;
                break;
            }
        }
        return serverCommand1;
    }

    protected void browserBookmark() {}

    protected void browserReload() {}

    public void cancelSoundPlay() {}

    protected void cancelVerifyNfc() {}

    public void cancelVibration() {}

    protected void checkSystem() {}

    public void destroyBtListening() {}

    public void displayLoading() {}

    protected void editControls() {}

    @Override
    public void enforceHomeAim(char[] cs, String s) {}

    public void executeSrcipt(String s) {}

    public byte[] generateQRCode(String s) {
        return null;
    }

    public byte[] getBrowserCertificate() {
        return null;
    }

    protected String getBrowserIcon() {
        return null;
    }

    public String getCatalogAddress() {
        return "https://app.catalog.example/workspace/find?name=";
    }

    public String getContentUrl() {
        return null;
    }

    public String getCsstResource(String s) {
        return "";
    }

    public String getFontResource(String s) {
        return "";
    }

    public abstract String getGovServerPrefix();

    public String getPeigDirective() {
        return "http://peigdirective";
    }

    public Prefs getPrefs() {
        return null;
    }

    protected String htmlAndroidUpdate() {
        return "";
    }

    public void initBtListening() {}

    public void initSoundPlay() {}

    public void initVibration() {}

    public boolean isSoundAlert() {
        return false;
    }

    @Override
    public boolean loadPageExternal(String s) {
        return false;
    }

    public String manageStyle() {
        return "<link rel='stylesheet' href='style.css'>";
    }

    public void onPageFinished() {}

    protected void processUserCommands() {}

    @Override
    public abstract void refreshResources();

    @Override
    public PeigReturnCode setHomeAimUrl(String s) {
        return null;
    }

    public void stopBrowserActions() {}

    /**
     * A subclass returns a negative value to keep htmlFingerprintTouchId polling.
     */
    protected int verifyFingerprintTouchId() {
        return 0;
    }

    protected byte[] verifyNfc() {
        return null;
    }
}
