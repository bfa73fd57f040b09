package com.sap.mp.settingsexchange;

/**
 * An auto-generated class that holds reference to application resources.
 * 
 */
public final class R
{
	private R()
	{

	}

	public static final class string
	{
		public final static int toastMsg = 0x7f0c0107;

		private string()
		{
		}
	}
}
