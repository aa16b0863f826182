/*
 * Immutable value: all six fields are final and set once by the constructor, and there are only
 * getters. Names are stored as given, possibly null, and each button's type is kept apart from its
 * name.
 */
package com.cytavex.hss.data;

/**
 * An alert sent by the HSS server (read by AlertHandler): a title, a message and up to two
 * buttons, each with a name and a type (-1 when the reply gives no type).
 */
public class HSSAlert {

	private final String title, message, button1Name, button2Name;
	private final int button1Type, button2Type;

	public HSSAlert(String title, String message, String button1Name, String button2Name, int button1Type, int button2Type) {
		this.title = title;
		this.message = message;
		this.button1Name = button1Name;
		this.button2Name = button2Name;
		this.button1Type = button1Type;
		this.button2Type = button2Type;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getButton1Name() {
		return button1Name;
	}

	public String getButton2Name() {
		return button2Name;
	}

	public int getButton1Type() {
		return button1Type;
	}

	public int getButton2Type() {
		return button2Type;
	}
}
