package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;
import com.dralenia.peig.persistence.Provider;
import com.dralenia.peig_core.local_factor.PeigLocalFactorTimeLock;
import com.dralenia.util.encoding.Base64;
import com.dralenia.util.res.PeigRes;
import java.util.ArrayList;
import java.util.List;

public abstract class WebGuiPrototype extends WebGuiBase {

   protected PeigProcessStatus processStatus;

   protected TabControl tabControl;

   protected PeigCommand screenType = PeigCommand.MAIN;
   protected PeigCommand lastScreen = PeigCommand.MAIN;

   protected String dialog = null;

   private List<byte[]> listAnswer = null;
   String answerStr = null;
   String search = "";
   protected String ubcIdSelector = null;
   private String proofUrl = null;

   boolean certCheckRunning = false;

   protected String htmlReplica() {
      StringBuilder sb = new StringBuilder();
      sb.append("<div class='home-intro__top'>");
      if (statusText != null) {
         sb.append(statusText);
      }

      // Prompt
      sb.append(
            "<div class='d-flex align-items-center justify-content-center flex-column p-2 p-md-2 text-center'>");
      sb.append("<div class='d-flex align-items-center justify-content-center mb-2'>");
      sb.append("<div class='code-input' id='pin-box'>");

      // One empty span per entered digit, capped at 10, so the PIN itself never reaches the page.
      // A null list and an empty list both render no spans.
      int len = listAnswer != null ? listAnswer.size() : 0;
      if (len != 0) {
         if (len > 10)
            len = 10;
         for (int i = 0; i < len; i++)
            sb.append("<span></span>");
      }
      sb.append("</div>");
      HtmlButton hb = addButton(getPeigRes().get_reset(), -2, () -> {
         // Replaces the list with an empty one rather than null. Later code can then add to it
         // without a null check.
         listAnswer = new ArrayList<>();
         refreshResources();
      }, " btn btn-link  ml-3");
      hb.setId("reset");
      sb.append(hb.html());
      sb.append("</div>");

      // Keyboard
      sb.append("<div class=''>");
      sb.append(renderPinButtons());
      sb.append("</div>");

      sb.append("<div class='d-flex justify-content-center'>");
      hb = addButton(getPeigRes().get_continueKey(), 1,
            () -> dialog = null, "btn btn-gradient  btn-1  me-2");
      hb.setId("ok");
      HtmlButton hbc = addButton(getPeigRes().get_cancel(), 0, () -> {
         listAnswer = new ArrayList<>();
         dialog = null;
      }, "btn btn-outline-gradient  btn-1  me-2");
      hbc.setId("cancel");
      sb.append(hbc.html());
      sb.append(hb.html());

      sb.append("</div>");

      sb.append("</div>");
      sb.append("</div>");

      return sb.toString();
   }

   private PeigRes peigRes;

   private String statusText;

   List<Provider> providers = new ArrayList<>();

   @Override
   public void displayLockedLf(PeigLocalFactorTimeLock clf) {
      Log.d("WebGuiPrototype", "displayLockedLf");

      lastScreen = screenType;
      screenType = PeigCommand.AUTH;
      setDisplayMode(DisplayMode.AUTH);
      cleanButtons();
      HtmlButton hb = addButton(getPeigRes().get_done(), 1, null, "btn btn-gradient  btn-2 ");

      String txt = peigRes.get_lf_time_to_unlock() + " ";
      int unlockRemainingTime = clf.getUnlockRemainingTime();
      // Remaining time is in seconds and the seconds remainder is dropped. For example, 90061 s
      // gives 1501 min % 60 = 1, 25 h, then 1 day and 25 % 24 = 1 h, shown as "1 <day> 1 h 1 min".
      int minutes = unlockRemainingTime / 60;
      minutes = minutes % 60;
      int hours = unlockRemainingTime / 3600;
      int days = hours / 24;
      hours = hours % 24;
      if (days > 0) {
         txt += days + " " + peigRes.get_day_abbr() + " ";
      }
      txt += hours + " h " + minutes + " min";

      dialog = htmlDialog(peigRes.get_lf_locked(), txt, null, hb, null, null);
      refreshResources();
      // Blocks the calling thread, polling once a second, until some button action sets dialog to
      // null. An interrupt is only printed and the wait goes on.
      while (dialog != null) {
         try {
            Thread.yield();
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      // Restores the screen saved on entry, so the caller returns to where it was before the lock
      // notice.
      screenType = lastScreen;
   }

   @Override
   public void authenticationFinished(String externalAuth) {

      // An external authentication result only leaves the AUTH screen and skips the setup-based
      // navigation below.
      if (externalAuth != null) {
         if (screenType == PeigCommand.AUTH) {
            setScreen(PeigCommand.MAIN);
         }
         return;
      }

      // The branch order matters. A running scan wins, then a return to MYPEIG, and only then the
      // workspace setup state stored by readServerCommands.
      if (this.screenType == PeigCommand.SCAN) {
         setDisplayMode(DisplayMode.DEFAULT);
      } else if (lastScreen == PeigCommand.MYPEIG) {
         setScreen(PeigCommand.MYPEIG);
         setDisplayMode(DisplayMode.BROWSER);
      } else if (getPrefs().getSetup() == 1) { // 1 = a workspace command was found
         setScreen(PeigCommand.WELCOME);
      } else {
         setScreen(PeigCommand.FINISH);
      }
      refreshResources();
   }

   @Override
   public void setupDisplay(String mainStatus, PeigProcessStatus status, String mainStateDetail,
         String certificateName, String certificateDetails, int serverLevel, String serverAddress) {
      this.mainStatus = mainStatus;
      this.processStatus = status;

      if (status == PeigProcessStatus.Working) {
         setScreen(PeigCommand.AUTH);
      } else {
         // Any other status that is not Working leaves the current screen unchanged.
         if (status == PeigProcessStatus.Green || status == PeigProcessStatus.Red
               || status == PeigProcessStatus.Orange || status == PeigProcessStatus.KO) {
            setScreen(PeigCommand.MAIN);
         }
      }

      refreshResources();
   }

   @Override
   public void startScan() {
      Log.d("WebGuiPrototype", "startScan called");
      setDisplayMode(DisplayMode.DEFAULT);
      setScreen(PeigCommand.SCAN);
   }

   /**
    * retrieve certificate of last loaded page; the address is not used
    */
   public byte[] getBrowserCertificate(String url) {

      return getBrowserCertificate();
   }

   /**
    * true - cert is ok<br>
    * false - cert is not ok or still processing
    */
   protected boolean checkCertificate(String url, ServerCommand cmd) {
      // No expected certificate in the command means no pinning, so the check passes.
      if (cmd.getCertificate() == null) {
         return true;
      }
      // Re-entry guard. While a check or its error dialog is pending, every further call reports
      // "not ok".
      if (certCheckRunning) {
         return false;
      }
      certCheckRunning = true;
      String serverUrl = StringUtils.parseServerAddress(url);
      byte[] crt = getBrowserCertificate(serverUrl);

      if (crt != null) {
         String certStr = Base64.encode(crt);
         // Exact string match between the Base64 of the browser certificate and the certificate
         // stored in the command. On a match the flag is cleared here.
         if (cmd.getCertificate().equals(certStr)) {
            addAuthCertificate(url, certStr);
            // yes, cert matches
            certCheckRunning = false;
            return true;
         }
      }

      // no, the browser certificate is missing or does not match
      setScreen(PeigCommand.AUTH);
      setDisplayMode(DisplayMode.DEFAULT);
      refreshResources();
      clearContentCache();

      // On a mismatch the flag stays set until this deferred handler has shown the blocking error
      // and returned to MAIN.
      invokeLater(() -> {
         errorBlockingDialog(peigRes.get_certificate_error());
         setDisplayMode(DisplayMode.DEFAULT);
         setScreen(PeigCommand.MAIN);
         refreshResources();
         certCheckRunning = false;
      });

      return false;
   }

   public String htmlWelcome() {
      cleanButtons();
      HtmlButton hb = addButton(peigRes.get_continueKey(), 1, null, "btn btn-gradient  btn-2 ");
      hb.setAction(() -> {
         screenType = PeigCommand.WORKSPACE;
         cleanButtons();
         refreshResources();
      });
      return "<div class='home-template bg-abstract-primary-2'>" +
            "<div class='home-intro bg-abstract-primary-in mb-4'>" +
            "<div class='home-intro__main'>" +
            "<div class='home-intro__slide home-intro__slide--active'>" +
            "<h1>Hello</h1>" +
            "</div>" +
            "</div>" +
            "</div>" +
            // buttons -->
            hb.html() +
            "<div class='home-template__bottom '><a href='#' class='btn btn-link text-gradient-primary fs-12 text-uppercase'></a></div></div>";
   }

   public String htmlWorkspace() {
      cleanButtons();
      return "<div class='home-template bg-abstract-primary-2'>" +

            "<div class='home-intro bg-abstract-primary-in mb-4'>" +
            "<div class='home-intro__top'>" + peigRes.get_join_workspace() + "</div>" +

            "<div class='home-intro__default d-flex align-items-center justify-content-center'>" +
            "<div id='workspace-div'>" +
            "<p class='text-e fs-14 text-center'>What’s the name of the workspace you want to join?</p>" +
            htmlWorkspace2() +

            "</div>" +

            "</div>" +

            "</div>" +
            htmlWorkspaceBottom() +
            "</div>";
   }

   public String htmlWorkspace2() {
      String searchContial = "<div class='home-intro__inner'>" +
            "<div class='ms-auto me-auto'>" +
            "<div class='input-group mb-3'>" +
            "<input" +
            " onfocus='fixFocus(this, event);'" +
            " onblur='fixBlur(event); return true;'" +
            " type='url'" +
            " class='form-control bg-white text-center'"
            +
            " autocomplete='off'"
            +
            " id='workspace-input'" +
            " data-type='workspace'" +
            " placeholder='" + peigRes.get_input_workspace() + "'" +
            " value='" +
            "'" +
            ">" +
            "</div>" +
            "</div>" +
            "<div class='position-relative'>" +
            "<div class='list-group position-absolute w-100' id='workspace-hints'>" +
            "" +
            "</div>" +
            "</div>" +
            "</div>";

      return searchContial;
   }

   public String htmlWorkspaceBottom() {
      String txt = peigRes.get_join_workspace();
      HtmlButton hb = addButton(peigRes.get_cancel(), 0, null, "btn btn-outline-gradient  btn-1 hidden  me-3");
      hb.setId("workspace-cancel");
      hb.setType(ButtonType.NUMBER);
      hb.setAction(() -> {
         cleanButtons();

         screenType = PeigCommand.WELCOME;
         refreshResources();
      });
      String button1 = hb.html();

      hb = addButton("Proceed", 1, null, "hidden btn btn-gradient  btn-1  me-3");
      hb.setId("workspace-confirm");
      hb.setType(ButtonType.WORKSPACE);
      hb.setAction(() -> {
         cleanButtons();
         // Deferred, so the page loads after the button handler has cleared the buttons.
         invokeLater(new Runnable() {

            @Override
            public void run() {
               // A null or empty answer only refreshes the screen and loads nothing.
               if (answerStr != null && !"".equals(answerStr)) {
                  // Any answer that contains "https" anywhere is loaded unchanged.
                  if (answerStr.indexOf("https") == -1) {
                     if (answerStr.indexOf("dralenia-join") == -1) {
                        answerStr = answerStr + "/dralenia-join";
                        answerStr = StringUtils.replace(answerStr, "//", "/");
                     }
                     answerStr = "https://" + answerStr;
                  }

                  loadPage(answerStr);
                  refreshResources();
               } else {
                  refreshResources();
               }
            }
         });
      });
      return "<div class='d-flex align-items-center justify-content-center'>" +
            "<div  id='check-workspace' class='btn btn-gradient  btn-2 ' onclick='checkWorkspace();'>" + txt
            + "</div>" + button1 + hb.html() + "</div>";
   }

   public String htmlUBCDialog() {
      cancelBringFront();
      StringBuilder sb = new StringBuilder();
      sb.append("<div class=''>");
      sb.append("<div class='mt-5 h1'>");
      sb.append("Edit Auto login");
      sb.append("</div>");

      sb.append("</div>");

      String login = "";
      String password = "";
      String button = "";

      if (getLastUrl() != null && !"".equals(getLastUrl())) {

         ServerCommand lastCommand = getUserCommand();
         if (lastCommand != null) {
            // Only the first LOGIN method is read. Indexes 0, 1 and 2 of its custom elements and
            // attributes are taken as login, password and button.
            for (ServerMethod method : lastCommand.getMethods().getList()) {
               if (method.getType() == CommandType.LOGIN) {
                  login = (String) method.getCustomEl().get(0) + " ("
                        + method.getCustomAttr().get(0) + ")";

                  password = (String) method.getCustomEl().get(1) + " ("
                        + method.getCustomAttr().get(1) + ")";

                  button = (String) method.getCustomEl().get(2) + " ("
                        + method.getCustomAttr().get(2) + ")";
                  break;
               }
            }
         }

         sb.append("<div class='mt-5 '>");

         if (lastCommand != null) {
            sb.append("<div  class='mt-4 mb-4  '>");
            // The stored URL and the captured selectors are escaped because they are inserted into
            // HTML text.
            sb.append("Service URL: <span class='green'>" + escapeHtml(getLastUrl()) + "</span>");
            sb.append("</div>");
         }

         sb.append("<div class='mt-4 mb-4 '>");
         sb.append("");
         sb.append("</div>");

         String lhb = "Capture login" + //
               (("".equals(login)) ? " <span class='red'>NOT SELECTED</span>" : " <span class='green'>" + escapeHtml(login)
                     + "</span>");
         HtmlButton hb = addButton(lhb,
               101, null, " mt-4 mb-4 ");
         hb.setType(ButtonType.NUMBER);

         hb.setAction(() -> {
            cleanButtons();
            editControls();
            ubcIdSelector = "login";
            setScreen(PeigCommand.BROWSER);
         });
         sb.append(hb.html());

         String plhb = "Capture password" + //
               (("".equals(password)) ? " <span class='red'>NOT SELECTED</span>" : " <span class='green'>" + escapeHtml(password)
                     + "</span>");
         hb = addButton(plhb, 102, null, " mt-4 mb-4 ");
         hb.setType(ButtonType.NUMBER);

         hb.setAction(() -> {
            cleanButtons();
            editControls();
            ubcIdSelector = "password";
            setScreen(PeigCommand.BROWSER);
         });
         sb.append(hb.html());

         String blhb = "Capture button" + //
               (("".equals(button)) ? " <span class='red'>NOT SELECTED</span>" : " <span class='green'>" + escapeHtml(button)
                     + "</span>");
         hb = addButton(blhb, 103, null, " mt-4 mb-4 ");
         hb.setType(ButtonType.NUMBER);

         hb.setAction(() -> {
            cleanButtons();
            editControls();
            ubcIdSelector = "button";
            setScreen(PeigCommand.BROWSER);
         });
         sb.append(hb.html());

         sb.append("<hr/>");

         // Test, Save, Delete and Export need a stored user command. Cancel is always offered.
         if (lastCommand != null) {
            // Test button
            hb = addButton("Test", 4, null, " mt-4 ");
            hb.setType(ButtonType.NUMBER);

            hb.setAction(() -> {
               // The action name is passed together with the current answerStr.
               saveUserCommand("TEST", answerStr);
               cleanButtons();
               setScreen(PeigCommand.BROWSER);
               refreshResources();
               browserReload();
            });
            sb.append(hb.html());

            // Save button
            hb = addButton("Save / stop", 5, null, " mt-4 ");
            hb.setType(ButtonType.NUMBER);

            hb.setAction(() -> {
               saveUserCommand("SAVE", answerStr);
               cleanButtons();
               setScreen(PeigCommand.BROWSER);
               browserReload();

               refreshResources();
            });
            sb.append(hb.html());

            // Delete button
            hb = addButton("Delete", 6, null, " mt-4 ");
            hb.setType(ButtonType.NUMBER);

            hb.setAction(() -> {
               saveUserCommand("DELETE", answerStr);

               cleanButtons();
               setScreen(PeigCommand.BROWSER);
               browserReload();

               refreshResources();
            });
            sb.append(hb.html());

            // Export button
            hb = addButton("Export", 7, null, " mt-4 ");
            hb.setType(ButtonType.NUMBER);

            hb.setAction(() -> {
               String serverUrl = StringUtils.parseServerAddress(getMyPeigAddress());
               // The export page is opened on the server host taken from the MyPEIG address.
               loadPage("https://" + serverUrl + "/dralenia-securityadmin/commandEditPage");
               setScreen(PeigCommand.BROWSER);
               refreshResources();
            });
            sb.append(hb.html());
         }
      }

      // Cancel button
      HtmlButton hb = addButton("Cancel", 0, null, " mt-4 ");
      hb.setType(ButtonType.NUMBER);

      hb.setAction(() -> {
         cleanButtons();
         browserReload();
         setScreen(PeigCommand.BROWSER);
         refreshResources();
      });
      sb.append(hb.html());

      sb.append("</div>");

      return sb.toString();
   }

   /**
    * Escapes the five characters that matter in element text and in single- or double-quoted
    * attributes. Null input returns null.
    */
   private static String escapeHtml(String s) {
      if (s == null) {
         return null;
      }
      StringBuilder out = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         switch (c) {
         case '&':
            out.append("&amp;");
            break;
         case '<':
            out.append("&lt;");
            break;
         case '>':
            out.append("&gt;");
            break;
         case '"':
            out.append("&quot;");
            break;
         case '\'':
            out.append("&#39;");
            break;
         default:
            out.append(c);
         }
      }
      return out.toString();
   }

   public TabControl getTabControl() {
      return tabControl;
   }

   public Tab addTab() {
      // Every tab change clears the search text.
      search = "";
      return getTabControl().addTab();
   }

   public Tab addTab(String url) {
      search = "";
      return getTabControl().addTab(url);
   }

   public void addShadowTab(String url) {
      search = "";
      // A shadow tab is created with its URL but is not loaded until it is selected.
      getTabControl().addTab(url).setShadow(true);
   }

   public Tab selectTab(String index) {
      Log.d("WebGuiPrototype", "selectTab index: " + index);

      search = "";

      Tab tab = getTabControl().selectTab(index);

      // A tab that has its own screen type takes precedence over its URL.
      if (tab.getScreenType() != null) {
         setScreen(tab.getScreenType());
      } else {
         if (tab.getUrl() == null) {
            setScreen(PeigCommand.MAIN);
         } else {
            setScreen(PeigCommand.BROWSER);
            setDisplayMode(DisplayMode.BROWSER);
            if (tab.isShadow()) {
               // The shadow flag is cleared before loading, so the lazy load happens only once.
               tab.setShadow(false);
               loadPage(tab.getUrl());
            }
         }
      }
      return tab;
   }

   public Tab closeTab(String index) {
      Tab closedTab = getTabControl().closeTab(index);
      if (closedTab == null)
         return null;

      // Closing the current tab moves the selection to the last tab.
      if (closedTab.getIndex().equals(getTabControl().getCurrentTab())) {
         getTabControl().selectLastTab();
      }

      // After a close, the screen depends only on whether the control still has a URL.
      String currUrl = getTabControl().getLastUrl();
      if (currUrl == null) {
         setScreen(PeigCommand.MAIN);
      } else {
         setScreen(PeigCommand.BROWSER);
      }

      return closedTab;
   }

   public void nextTab() {
      selectTab(getTabControl().nextTab());
   }

   public void previousTab() {
      selectTab(getTabControl().previousTab());
   }

   public void browserForward() {
      // With no forward entry the history is not advanced and MAIN is shown.
      String url = getTabControl().getNextUrl();
      if (url == null) {
         setScreen(PeigCommand.MAIN);
      } else {
         getTabControl().getCurrent().switchNextHistory();
         loadPage(url);
      }
   }

   public void browserBack() {
      String url = getTabControl().getPreviousUrl();
      // History moves back even when there is no previous URL. In that case the page is cleared
      // and MAIN is shown.
      getTabControl().getCurrent().switchPreviousHistory();
      if (url == null) {
         loadPage(null);
         setScreen(PeigCommand.MAIN);
      } else {
         loadPage(url);
      }
   }

   protected boolean canGoBack() {
      return getTabControl().canGoBack();
   }

   protected boolean canGoForward() {
      return getTabControl().canGoForward();
   }

   /**
    * reads the stored browser controls into server commands and providers
    */
   @Override
   public void readServerCommands() {
      // Commands and providers are rebuilt from scratch on each call.
      serverCommands = new ServerCommands();

      List<BrowserControlSet> settings = getWorkflow().getPeigCoreEnv().getStore().getBrowserControl();
      providers = new ArrayList<>();
      int foundProof = 0;
      for (BrowserControlSet set : settings) {
         try {
            // Each stored entry is parsed on its own. An entry that throws is logged and skipped,
            // and the rest are still read.
            ServerCommand sc = parseCommand(set.getBcValue());
            if (sc != null) {

               // These types are marked disabled and kept out of serverCommands.
               if (sc.isDisabled() || sc.getType() == ControlType.USER || sc.getType() == ControlType.USER_TEST
                     || sc.getType() == ControlType.DEFAULT || sc.getType() == ControlType.TEMPLATE) {
                  sc.setDisabled(true);

                  addProviderFromBrowserControl(sc, new String(set.getBcSpid()));

                  continue;
               }

               // Proofing always sets 2, and a workspace entry only raises 0 to 1, so proofing
               // wins whatever the order of the entries.
               if (sc.getType() == ControlType.PROOFING) {
                  foundProof = 2;
                  continue;
               }

               if (sc.getType() == ControlType.WORKSPACE) {
                  // When several workspace entries exist, the last one seen supplies proofUrl.
                  proofUrl = sc.getUrl();
                  if (foundProof == 0)
                     foundProof = 1;
                  continue;
               }

               // The command's name and scope come from the stored entry, overriding the parsed
               // values.
               sc.setName(set.getBcId());
               sc.setSpid(new String(set.getBcSpid()));

               serverCommands.insertOrUpdate(sc);

               addProviderFromBrowserControl(sc, new String(set.getBcSpid()));
            }
         } catch (Exception e) {
            Log.e("WebGuiPrototype", e);
         }
      }

      // 0 = none, 1 = workspace command found, 2 = proofing command found
      Log.d("WebGuiPrototype", "Setup: " + getPrefs().getSetup() + " > " + foundProof);
      // Read by authenticationFinished, where the value 1 leads to the WELCOME screen.
      getPrefs().setSetup(foundProof);
   }

   public void addProviderFromBrowserControl(ServerCommand sc, String spid) {
      // Only BROWSER and INDIVIDUAL commands become providers, and disabled ones are skipped.
      if (sc.getType() == ControlType.BROWSER || sc.getType() == ControlType.INDIVIDUAL) {
         if (sc.getType() == ControlType.USER || sc.getType() == ControlType.USER_TEST) {
            return;
         }

         if (sc.isDisabled()) {
            return;
         }
         Provider provider = new Provider();
         provider.setName(sc.getDisplayName());
         provider.setKey(sc.getName());
         provider.setUrl(sc.getUrl());
         // An empty icon string is treated like a missing icon.
         if (sc.getIcon() != null && !"".equals(sc.getIcon())) {
            provider.setImage(sc.getIcon());
         }
         provider.setScope(spid);

         providers.add(provider);
      }
   }
}
