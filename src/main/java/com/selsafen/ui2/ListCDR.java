package com.selsafen.ui2;

// Each logged number with its name, call count and status.
public class ListCDR extends ListCallLogs {

	public ListCDR() {
		columns = new String[] { "number", "details" };
	}
}
