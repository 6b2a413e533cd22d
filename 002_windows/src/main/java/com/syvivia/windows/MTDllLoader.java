/*
 * Splits a pipe-separated string of key=value entries and looks values up by key, ignoring case,
 * returning an empty string on null input, no match or any exception.
 */
package com.syvivia.windows;

import java.util.HashMap;

/**
 * Class holds the loader parameters and looks up their values.
 */
class MTDllLoader {
	protected String[] mAryParameters;

	protected HashMap<String, String> Parameters;

	public void setParameters(String aValue) {
		MTDebug.debugMsg("+ getParameterValue:" + aValue);

		if (aValue == null) {
			mAryParameters = null;
			return;
		}

		// An empty string leaves the previous array in place; only null clears it.
		if (aValue.length() > 0)
			mAryParameters = aValue.split("\\|");
	}

	public String getParameterValue(String aKey) {
		MTDebug.debugMsg("+ getParameterValue:" + aKey);
		String rValue = "";
		String lValue = "";

		if (mAryParameters == null)
			return rValue;

		if (aKey == null)
			return rValue;

		try {
			if (aKey.length() > 0) {
				for (int i = 0; i < mAryParameters.length; i++) {
					lValue = mAryParameters[i];

					// Matches the key against the lowercased text before the first '='. Split with
					// limit 2 keeps later '=' signs in the value, so for 'Mode=a=b|X=1' the key
					// 'mode' gives 'a=b'. The first match wins, and an entry without '=' matches
					// but yields an empty value.
					if (lValue.toLowerCase().split("=")[0].equals(aKey.toLowerCase())) {
						if (lValue.indexOf("=") != -1) {
							String[] aryTemp = lValue.split("=", 2);

							if (aryTemp != null && aryTemp.length > 1)
								rValue = aryTemp[1];
						}

						break;
					}
				}
			}
		} catch (Exception e) {
		}

		MTDebug.debugMsg("- getParameterValue:" + rValue);
		return rValue;
	}
}
