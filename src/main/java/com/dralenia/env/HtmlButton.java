/*
 * Holds the settings for one clickable button and renders them as an HTML fragment. Callers fill
 * in the label, numeric answer, CSS classes, optional id, input command name and type through
 * setters. html() then picks a markup form by type, and toString returns the same markup. TEXT and
 * WORKSPACE give a span that calls a page script function. COMMAND gives a link carrying the input
 * string. SELECTION, and every other type, gives a link carrying the numeric answer.
 */
package com.dralenia.env;

public class HtmlButton {

	private String text = "OK";
	private int answer = 0;
	private byte[] value = null;
	/**
	 * Defaults to the constant name "MAIN", so a COMMAND button that never gets setInput links
	 * with command=MAIN.
	 */
	private String input = PeigCommand.MAIN.name();
	Runnable action = null;
	/**
	 * NUMBER matches none of the named branches in html(), so a button built with the no-argument
	 * constructor renders through the final link branch.
	 */
	private ButtonType type = ButtonType.NUMBER;
	private String css = "peig-button";
	private boolean autoRender = true;
	private String id = null;
	private PeigCommand command = null;
	
	public HtmlButton() {
		super();
	}
	
	public HtmlButton(String text, int answer, ButtonType type, String css) {
		super();
		this.text = text;
		this.answer = answer;
		this.css = css;
		this.type = type;
	}

	public int getAnswer() {
		return answer;
	}

	public void setAnswer(int answer) {
		this.answer = answer;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	public Runnable getAction() {
		return action;
	}

	public void setAction(Runnable action) {
		this.action = action;
	}

	public ButtonType getType() {
		return type;
	}

	public void setType(ButtonType type) {
		this.type = type;
	}

	public String getCss() {
		return css;
	}

	public void setCss(String css) {
		this.css = css;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isAutoRender() {
		return autoRender;
	}

	public void setAutoRender(boolean autoRender) {
		this.autoRender = autoRender;
	}

	public PeigCommand getCommand() {
		return command;
	}

	public void setCommand(PeigCommand command) {
		this.command = command;
	}

	@Override
	public String toString() {
		return html();
	}
	

	/**
	 * Each branch adds the id attribute only when id is non-null and places the label text between
	 * the tags as given. A null type fails every equality check and also reaches the final branch.
	 */
	public String html() {
		StringBuilder b = new StringBuilder();
		if (getType() == ButtonType.TEXT) {
			b.append("<span class='"+getCss()+" ' ");
			b.append(" onclick=\"sendText();\"");
			if (getId() != null) {
				b.append(" id='"+getId()+"'");
			}
			b.append(">");
			b.append(getText());
			b.append("</span>   "); 				
		} else if (getType() == ButtonType.WORKSPACE) {
			b.append("<span class='"+getCss()+" ' ");
			b.append(" onclick=\"confirmWorkspace();\"");
			if (getId() != null) {
				b.append(" id='"+getId()+"'");
			}
			b.append(">");
			b.append(getText());
			b.append("</span>   "); 				
		} else if (getType() == ButtonType.COMMAND) {
			b.append("<a class='"+getCss()+"' ");
			b.append(" href='http://peigdirective?command="+getInput()+"'");
			if (getId() != null) {
				b.append(" id='"+getId()+"'");
			}
			b.append(">");
			b.append(getText());
			b.append("</a>"); 
		} else if (getType() == ButtonType.SELECTION) {
			b.append("<a class=' "+getCss()+" ' ");
			b.append(" href='http://peigdirective?selection="+getAnswer()+"'");
			if (getId() != null) {
				b.append(" id='"+getId()+"'");
			}
			b.append(">");
			b.append(getText());
			b.append("</a>   "); 				
		} else {
			b.append("<a class=' "+getCss()+" ' ");
			b.append(" href='http://peigdirective?button="+getAnswer()+"'");
			if (getId() != null) {
				b.append(" id='"+getId()+"'");
			}
			b.append(">");
			b.append(getText());
			b.append("</a>   "); 				
		}
		return b.toString();
	}
	
	/**
	 * Appends with a single space and does not check for duplicates, so addCss("active") on the
	 * default gives "peig-button active", and calling it twice repeats the class.
	 */
	public void addCss(String css) {
		this.css = this.css+" "+css;
	}

}
