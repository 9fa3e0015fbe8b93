package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.peig.pictureBoard.PictureBoardModel;
import com.dralenia.util.res.PeigRes;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for the web GUI server.
 */
public abstract class WebGuiPrototype extends WebGuiBase {
    private PeigRes peigRes;
    
    protected PeigCommand screenType = PeigCommand.MAIN;
    protected PeigCommand lastScreen = PeigCommand.MAIN;
    
    protected String dialog = null; //HTML
    protected ArrayList<HtmlButton> buttons = new ArrayList<HtmlButton>();
    protected ArrayList<HtmlButton> pinButtons = new ArrayList<HtmlButton>();
    private List<byte[]> listAnswer = null;
    int answer = 0;
    String answerStr = null;
    
    private PictureBoardModel<byte[]> pictureBoard;
    private String statusText; // PC title
    private String lastText;

    private boolean modeToggleEnabled = false;

@Override
public int successBlockingDialog(String msg) {
	Log.d("WebGuiPrototype", "errorDialog");
	dialog = null;
	// The current screen is saved before switching to AUTH so it can be restored once the dialog
	// closes.
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
	dialog = htmlDialog(msg, null, null, addButton(getPeigRes().get_ok(), 0, null, "btn btn-gradient  btn-2 "),null, "<svg><use xlink:href='sprite.svg#icon-checkmark-circle'></use></svg>");
	refreshResources();
    // Blocks the caller until the OK button closes the dialog, then puts back the screen saved
    // above. Always returns 0, whatever was clicked.
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
        	Log.e("WebGuiPrototype", e);
        }
    }
	screenType = lastScreen;
	return 0;
}

@Override
public int errorBlockingDialog(String msg) {
	Log.d("WebGuiPrototype", "errorDialog");
	dialog = null;
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
	dialog = htmlDialog(msg, null, null, addButton(getPeigRes().get_ok(), 0, null, "btn btn-gradient  btn-2 " ),null, "<svg><use xlink:href='sprite.svg#icon-exclamation-circle'></use></svg>");
	refreshResources();
    while (dialog != null) {
        try {
        	Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
        	Log.e("WebGuiPrototype", e);
        }
    }
	screenType = lastScreen;
	return 0;
}    

@Override
public int verifyHtmlDialog(String s) {
	Log.d("WebGuiPrototype", "confirmGenericDialog");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
    initSoundPlay();
    initVibration();
    // No is registered with answer 0 and OK with 1. The method returns answer after the dialog is
    // cleared.
    dialog = htmlDialog(null, null, s,
            addButton(getPeigRes().get_no(), 0, null, "btn btn-outline-gradient  btn-1  me-2"),
            addButton(getPeigRes().get_ok(), 1, null, "btn btn-gradient  btn-1  me-2"),
            null);
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	screenType = lastScreen;
    cancelSoundPlay();
    cancelVibration();
	return answer;
}

@Override
public int verifyDialog(String dialogMessage, String dialogTitle) {
	Log.d("WebGuiPrototype", "verifyDialog " + dialogMessage + " " + dialogTitle );
    dialog = htmlDialog(dialogMessage, dialogTitle, null,
            addButton(getPeigRes().get_no(), 0, null, "btn btn-outline-gradient  btn-1  me-2"),
            addButton(getPeigRes().get_ok(), 1, null, "btn btn-gradient  btn-1  me-2"),
            null);
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	screenType = lastScreen;
    cancelSoundPlay();
    cancelVibration();
	return answer;
}    

@Override
public int verifyDialog(String dialogMessage, String dialogTitle, String imgData) {
	Log.d("WebGuiPrototype", "verifyDialog dialogText dialogTitle iconData");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
    initSoundPlay();
    initVibration();
    // No is created before OK but passed as the second button. Title and message are passed in the
    // opposite order to the two-argument overload.
    HtmlButton noButton = addButton(getPeigRes().get_no(), 0, null, "btn btn-outline-gradient  btn-1  me-2");
    dialog = htmlDialog(dialogTitle, dialogMessage, null,
            addButton(getPeigRes().get_ok(), 1, null, "btn btn-gradient  btn-1  me-2"),
            noButton,
            htmlImage(imgData, ""));
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	screenType = lastScreen;
    cancelSoundPlay();
    cancelVibration();
	return answer;
}

@Override
public int verifyIcon(String question, byte[] imageData) {
	Log.d("WebGuiPrototype", "verifyIcon iconData");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
    initSoundPlay();
    initVibration();
    dialog = htmlDialog(question, null, null,
            addButton(getPeigRes().get_no(), 0, null, "btn btn-outline-gradient  btn-1  me-2"),
            addButton(getPeigRes().get_yes(), 1, null, "btn btn-gradient  btn-1 "),
            htmlImage(imageData, ""));
	refreshResources();
	while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	refreshResources();
	screenType = lastScreen;
    cancelSoundPlay();
    cancelVibration();
	return answer;
}

@Override
public int verifyDialog(String text, String title, String yesStr, String noStr) {
	Log.d("WebGuiPrototype", "verifyDialog with custom buttons");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	cleanButtons();
    initSoundPlay();
    initVibration();
    dialog = htmlDialogTiny(title, text, null,
            addButton(yesStr, 1, null, "btn btn-danger "),
            addButton(noStr, 0, null, "btn btn-gradient  btn-small modal-close"),
            null);
	refreshResources();
    while (dialog != null) {
        try {
           Thread.yield();
           Thread.sleep(100);
        } catch (InterruptedException e) {}
    }
    // If the dialog was opened from another AUTH dialog, the method falls back to MAIN. Restoring
    // AUTH would leave an AUTH screen with no dialog.
    if (lastScreen != PeigCommand.AUTH) {
        screenType = lastScreen;	
	} else {
		screenType = PeigCommand.MAIN;
	}
	refreshResources();
    cancelSoundPlay();
    cancelVibration();
    return answer;
}

@Override
public void displayWarning(String header, String msg, String img) {
	Log.d("WebGuiPrototype", "displayWarning");
	// When an image is given, nothing is shown and the method returns at once.
	if (img != null) {
		return;
	}
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
	dialog = htmlDialog(msg, header, null, addButton(getPeigRes().get_ok(), 1, null, "btn btn-gradient  btn-2 "),null, null);
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
        		;
        }
    }
	screenType = lastScreen;
}

@Override
public int displayIconConfirmationNonBlocking(String text, byte[] img) {
	Log.d("WebGuiPrototype", "displayIconConfirmationNonBlocking");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
	// There are no buttons and no wait. The dialog stays up until hideDialog or another dialog
	// replaces it, and the return value is always 0.
	dialog = htmlDialog(text, null, null, null,null, htmlImage(img, ""));
    refreshResources();
	return 0;
}

@Override
public void displayIconBlockingDialog(String text, String img) {
	Log.d("WebGuiPrototype", "displayIconBlockingDialog");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
    initSoundPlay();
    initVibration();
    dialog = htmlDialog(img, text, null, addButton(getPeigRes().get_ok(), 1, null, "btn btn-gradient  btn-2 "), null, null);
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	screenType = lastScreen;
    cancelSoundPlay();
    cancelVibration();
}

@Override
public void hideDialog() {
	Log.d("WebGuiPrototype", "hideDialog");
	cleanup();
}

public void displayReplicaQrCode(String qr, Runnable okMethod) {
	Log.d("WebGuiPrototype", "displayReplicaQrCode");
	byte[] qrBufferedImage;
	qrBufferedImage = generateQRCode(qr);
	setDisplayMode(DisplayMode.AUTH);
	screenType = PeigCommand.AUTH;
	// Setting lastScreen to MYPEIG makes later displayQRCode calls route here, as long as
	// lastScreen keeps that value.
	lastScreen = PeigCommand.MYPEIG;
	cleanButtons();
	HtmlButton nobutton = new HtmlButton(peigRes.get_cancel(), 0, ButtonType.NUMBER, "btn btn-outline-gradient  btn-2 "); 
	nobutton.setAction(new Runnable(){
        @Override
        public void run() {
          // okMethod runs before navigating back to MYPEIG.
          okMethod.run();
          setScreen(PeigCommand.MYPEIG);
          refreshResources();
        }
	   });
	buttons.add(nobutton);
    dialog = htmlDialog(peigRes.get_scan_qr_code(), "", null, nobutton,null, htmlImage(qrBufferedImage, "qr"));
	refreshResources();
}

@Override
public void displayQRCode(String qr, final Runnable okMethod) {
	Log.d("WebGuiPrototype", "displayQRCode");
	// QR codes requested from the MYPEIG screen use the replica layout instead of the scan layout.
	if (lastScreen == PeigCommand.MYPEIG) {
		displayReplicaQrCode(qr, okMethod);
		return;
	}
	byte[] qrBufferedImage;
	qrBufferedImage = generateQRCode(qr);
	setDisplayMode(DisplayMode.AUTH);
	setScreen(PeigCommand.AUTH);
	cleanButtons();
	HtmlButton okbutton = addButton(peigRes.get_scan(), 1, okMethod, "btn btn-gradient  topbar-text-button");
	okbutton.setCommand(PeigCommand.SCAN);
	okbutton.setAction(new Runnable(){
	   @Override
	   public void run() {
		 // Both buttons run okMethod. Only this one also starts scanning, which is queued with
		 // invokeLater so it runs after the current action has finished.
		 okMethod.run();
		 
	     invokeLater(new Runnable(){
	    	 @Override
	    	 public void run() {
	    		 startScan(); 
	    		 refreshResources();
	    	 }
	     });
	   }
	});
	HtmlButton nobutton = new HtmlButton(peigRes.get_cancel(), 0, ButtonType.NUMBER, "btn btn-outline-gradient  btn-2 ");
	nobutton.setAutoRender(false);
	nobutton.setType(ButtonType.NUMBER);
	nobutton.setAnswer(0);
	nobutton.setAction(okMethod);
	buttons.add(nobutton);
    dialog = htmlDialog(peigRes.get_scan_qr_code(), null, null, nobutton, null, htmlImage(qrBufferedImage, "qr"));
	refreshResources();
}

@Override
public void hideQRCode() {
	Log.d("WebGuiPrototype", "hideQRCode");
	cleanup();
}

@Override
public byte[] getPictureBoardStory(PictureBoardModel<byte[]> pictureBoard, String title, String lastText, String text, boolean numToPic) {
	Log.d("WebGuiPrototype", "getPictureBoardStory");
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	cleanButtons();
	setDisplayMode(DisplayMode.AUTH);

	// The introduction dialog blocks before the board is shown, and only in number-to-picture mode
	// when isLfAvaible reports false.
	if (numToPic && getWorkflow() != null && !new PeigCorePublic(0, getWorkflow().getPeigCoreEnv()).isLfAvaible(null) ) {
		
		htmlPictureBoardStoryFirstRun();
	}
	
	// These fields feed htmlPersonalCodeDialog, which builds the board page from them.
	this.pictureBoard = pictureBoard;
	this.statusText = title;
	this.lastText = lastText;
    this.modeToggleEnabled = numToPic;
	dialog = "/*DIALOG_PF*/";
	refreshResources();

    initSoundPlay();
    initVibration();
    while (dialog != null) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
     }
    cancelSoundPlay();
    cancelVibration();
	screenType = lastScreen;
	dialog = null;
	refreshResources();
	Log.d("WebGuiPrototype", "getPictureBoardStory, returned NULL? " + (answer != 1 ) );
	// Only answer 1 returns a value: the result of resetChosen, which is the same call the reset
	// button makes. Any other answer returns null.
	if (answer == 1 ) {
		return pictureBoard.resetChosen();
	} else {
		return null;
	}
}

protected void htmlPictureBoardStoryFirstRun() {
	StringBuilder html = new StringBuilder();
	HtmlButton cancelbutton = addMenuButton(getPeigRes().get_cancel(), -1,
        new Runnable()
	    {
	        @Override
	        public void run() 
	        {
	          dialog = null;
	        }
	    }, "");
	cancelbutton.setId("cancel");
    // Either this button or the -1 menu button ends the wait below.
    HtmlButton continueKey = addButton(getPeigRes().get_continueKey(), 0, null, "btn btn-gradient  btn-2 ");
	html.append(continueKey.html());
    html.append("</div>");
	dialog = htmlDialog(peigRes.get_pc_create_now(), null, 
			peigRes.get_pc_create_now_text(),  
			continueKey, 
			null, null);
	refreshResources();
    while (dialog != null) {
        try {
            Thread.yield();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

protected String renderPinButtons(){
    // A null or empty list renders nothing.
    if(pinButtons == null || pinButtons.size() == 0) return "";
    
    StringBuilder html = new StringBuilder(); 
    html.append("<div class='code-layout mb-4'>");
    for(HtmlButton b : pinButtons) {
            html.append("<a class='' ");
            // Each picture is a link carrying its answer as the pin parameter.
            html.append(" href='"+getPeigDirective()+"?pin="+b.getAnswer()+"'");
            html.append(" onclick='changePin();'");            
            if(b.getId()!=null){
                html.append(" id='"+b.getId() +"'");
            }
            html.append(">");
            html.append(htmlImage(b.getValue(), "code-item"));
            html.append("</a>");
            html.append("   ");

    }
    html.append("</div>");

    return html.toString();
}


protected String htmlPersonalCodeDialog() {
	
	String title = this.statusText;
	String text = this.lastText;
	boolean numToPic = this.modeToggleEnabled;

	// Buttons are cleared first, so each build registers only the buttons created below.
	cleanButtons();

	StringBuilder html = new StringBuilder();
	html.append("<div class='d-flex align-items-center justify-content-center flex-column p-2 p-md-2 text-center'>");

		html.append("<h2 class='mb-2'>");
	    html.append(title);
		html.append("</h2>");

		html.append("<p class='mb-4 ps-2 pe-2 fs-12'>");
	    html.append(text);
		html.append("</p>");

		html.append("<div class='d-flex align-items-center justify-content-center mb-2'>");
		html.append("<div class='code-input' id='pin-box'>");
		int chosenCount = pictureBoard.getChosenCount();
		// One empty span per chosen item, capped at 10. For example, 14 chosen items show 10
		// placeholders, and none are shown when nothing is chosen.
		if (chosenCount == 0) { 
		} else {
			// at most 10 placeholders are shown
			if (chosenCount > 10) {
				chosenCount = 10;
			}
			for (int i=0;i<chosenCount;i++) {
				html.append("<span></span>");
			} 			
		}
		html.append("</div>");
		
	    // Reset uses answer -2 and clears the chosen items. It does not close the dialog.
	    HtmlButton cancel2button = addButton(getPeigRes().get_reset(), -2,
	            new Runnable(){
	            @Override
	            public void run() {
					pictureBoard.resetChosen();
	                refreshResources();
	            }
	        }, " btn btn-link  ml-3");
			cancel2button.setId("reset");
	    html.append(cancel2button.html());
		html.append("</div>");
		
		html.append("<div class=''>");
			if (pictureBoard.getImages() != null) {
				int i=0;
				for (byte[] image:pictureBoard.getImages()) {
						// Null images get no button, but i still advances. This keeps each
						// shuffled index paired with its position in getImages.
						if (image != null) {
							addPinButton(pictureBoard.getShuffledIndex(i), "pin-" + pictureBoard.getShuffledIndex(i), image, ButtonType.KEYBOARD); // picto
						}
						i++;
				}
			}			
			html.append(renderPinButtons()); // pin
		html.append("</div>");

		html.append("<div class='d-flex justify-content-center'>");

		// Despite its name, this is the continue button, with answer 1 and id "ok". The next one
		// is the cancel button, with answer 0.
		HtmlButton cancelbutton = addButton(getPeigRes().get_continueKey(), 1,
				new Runnable() {
					@Override
					public void run() {
						dialog = null;
					}
				}, "btn btn-gradient  btn-1  me-2");
		cancelbutton.setId("ok");

		HtmlButton continuebutton = addButton(getPeigRes().get_cancel(), 0,
				new Runnable() {
					@Override
					public void run() {
						dialog = null;
					}
				}, "btn btn-outline-gradient  btn-1  me-2");
		continuebutton.setId("cancel");

		// Continue stays hidden until at least one item is chosen.
		if (pictureBoard.getChosenCount() == 0)
			cancelbutton.addCss("hidden");

		html.append(continuebutton.html());
		html.append(cancelbutton.html());

		// The keyboard toggle is offered only in number-to-picture mode and before anything is
		// chosen. Switching modes mid-entry is not possible.
		if (numToPic && pictureBoard.getChosenCount() == 0) {
			String piclabel = getPeigRes().get_lf_picture_kb();
			HtmlButton cancel3button = addButton(
					pictureBoard.getMode()!=0 ? getPeigRes().get_lf_pin_kb() : piclabel, 3,
							new Runnable() {
								@Override
								public void run() {
									// The mode flips between 1 and 0. Any value other than 1
									// becomes 1. The label names the pin keyboard whenever the
									// mode is not 0.
									int mode = pictureBoard.getMode() == 1 ? 0 : 1;
									pictureBoard.toggle(mode);

									refreshResources();
								}
							}, " btn btn-link ml-3");
			cancel3button.setId("select");
			html.append(cancel3button.html());

		}
		html.append("</div>");
		html.append("</div>");


	return html.toString();		
}



@Override
public String getText(String title, String labelText, String defaultText) {
	Log.d("WebGuiPrototype", "getText");
	cleanButtons();
	screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
	cleanButtons();
	HtmlButton cancelbutton = addMenuButton(getPeigRes().get_back(), -1,
			new Runnable()
		    {
		        @Override
		        public void run() {
		        	dialog = null;
		        	setScreen(PeigCommand.SETTINGS);
		        	refreshResources();
		        }
		    }, "");
		    		cancelbutton.setId("back");

	labelText = "<div class=''>" + labelText + "</div>";
	String text = "<div style='margin-bottom: 20px;'>" + 
				"<input type='url' class='' id='peig-text-input' placeholder='' value='"+escapeAttribute(String.valueOf(defaultText))+"'>" +
			"</div>";

	final HtmlButton okbutton = addButton(getPeigRes().get_ok(), 1, new Runnable()
	    {
	        @Override
	        public void run() 
	        {
	          dialog = null;
	        }
	    }, "btn btn-gradient  btn-2 ");
	// The TEXT type marks OK as the button that submits the input field.
	okbutton.setType(ButtonType.TEXT);

	dialog = title + labelText +  "<div class='peig-dialog'>" + text
			+ okbutton.html();
	
	refreshResources();
    while (dialog != null) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	screenType = lastScreen;
	// answerStr is cleared after reading so the next call cannot return a stale value.
	String txt = this.answerStr;
	this.answerStr = null;
    return txt;

}

/**
 * This escapes the five characters that are special in HTML attributes. For example, a'b<c becomes
 * a&#39;b&lt;c. The argument must be non-null.
 */
private static String escapeAttribute(String s) {
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
		}
	}
	return sb.toString();
}

@Override
public void htmlWaitingReplicaDialog(String title, List<byte[]> userCode, PeigUserWorkflowHtml wkHtml) {
	// This dialog does not block. Continue (answer 1) only closes it.
	Log.d("WebGuiPrototype", "htmlWaitingReplicaDialog(String text)");

	screenType = PeigCommand.AUTH;
	cleanButtons();
	StringBuilder html = new StringBuilder();
	html.append("<div class='home-intro__top'>");
  		html.append("Enter this code to your new device in the same order.");
        html.append("<div class='d-flex align-items-center justify-content-center mb-5 p-4 text-center'>");
            for(int i=0;i<userCode.size();i++) {
        	    html.append(htmlImage(userCode.get(i), "code-item me-1"));
            }
        html.append("</div>");
        html.append("<div class='d-flex justify-content-center'>");

	    final HtmlButton cancelbutton = addButton(getPeigRes().get_continueKey(), 1,
	            new Runnable()
	            {
	                @Override
	                public void run() 
	                {
	                  dialog = null;
	                }
	            }, "btn btn-gradient  btn-2  ");
			cancelbutton.setId("ok");

	    final HtmlButton cancel2button = addButton(getPeigRes().get_cancel(), 0, null, "btn btn-outline-gradient  btn-2  me-2");
	    cancel2button.setAction(new Runnable()
	            {
	                @Override
	                public void run() 
	                {
	                	// Cancel closes the dialog, asks the workflow to recall the replica
	                	// confirmation, and moves to BACKUP.
	                	dialog = null;
	                    wkHtml.setRecallConfirmReplica(true);
	                	screenType = PeigCommand.BACKUP;
	                }
	            });
	    cancel2button.setId("cancel");

	    html.append(cancel2button.html());

	    html.append(cancelbutton.html());

        html.append("</div>");
	html.append("</div>");
	
	dialog = html.toString();
	refreshResources();
}

@Override
public List<byte[]> getReplicaStory(int replicaSize, int counter, byte[][] pctBoardCommands) {
	Log.d("WebGuiPrototype", "getReplicaStory");
	cleanButtons();

	// A fresh list on each call, so answers from an earlier replica story do not carry over.
	listAnswer = new ArrayList<byte[]>();
	
	lastScreen = screenType;
    screenType = PeigCommand.AUTH;
	setDisplayMode(DisplayMode.AUTH);
    initSoundPlay();
    initVibration();
 
	statusText = peigRes.get_replica_title();

	int ks = 0;
	// Picture buttons are numbered from 0 in the order of pctBoardCommands.
	for(byte[] pctBoard : pctBoardCommands) { 
		addPinButton(ks, "pin-" + ks, pctBoard, ButtonType.REPLICA);
		ks++;
	}
	
	dialog = "/*DIALOG_REPLICA*/";
	refreshResources();
    while (dialog != null) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
     }
    cancelSoundPlay();
    cancelVibration();
	screenType = lastScreen;
    return listAnswer;
}

}
