/*
 * Holds login parameters as public int fields and fixed-length byte and char arrays allocated at
 * construction; getSize always returns the constant 392 whatever the fields hold.
 */
package com.lorreria.openapi.SSRuntimeEasyJava;

public class ST_LOGIN_PARAM 
{
	public int size;	
	public byte[] sn= new byte[16];
	public char[] server= new char[32];
	public int login_mode;	
	public char[] access_token =  new char[64];
	public char[] cloud_server =new char[100];
	public byte[] snippet_seed= new byte[32];
	public byte[] user_guid= new byte[128];
	public int license_id;
	public int timeout;
	public int login_flag;

	public int getSize() {
		return 392;
	}
}
