// Stand-in for the com.preqmmjk ad SDK's configuration, which can't be had here.
package com.preqmmjk.ldpkonsi299563;

public class AdConfig {
	public enum AdType {
		BANNER_360
	}
}
