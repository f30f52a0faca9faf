// Stand-in for the old Umeng social SDK's controller kinds.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
