/*
 * Plain serializable holder for four account strings with no JSON parsing; the no-arg constructor
 * starts each at "", the other stores its arguments as given, null included.
 */
package net.valvato.retie.model;

import java.io.Serializable;

public class QQAccountModel implements Serializable {
	private static final long serialVersionUID = 5023309065758679203L;

	public String Uin = "";
	public String Nick = "";
	public String Skey = "";
	public String ImageUrl = "";

	public QQAccountModel() {
	}

	public QQAccountModel(String qqlogin_uin, String qqlogin_nick,
			String qqlogin_skey, String qqlogin_imageurl) {
		this.Uin = qqlogin_uin;
		this.Nick = qqlogin_nick;
		this.Skey = qqlogin_skey;
		this.ImageUrl = qqlogin_imageurl;
	}
}
