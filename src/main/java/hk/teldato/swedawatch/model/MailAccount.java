/*
 * Holds one mail account's connection details and turns them to and from a one-line text form,
 * with a List subclass that joins several such forms with commas and splits them back. Each
 * account becomes braces around seven "::"-separated fields, where ssl is written as 1 or 0 and
 * the account type as its AccountType.getInt number.
 */
package hk.teldato.swedawatch.model;

import java.util.ArrayList;
import java.util.Iterator;

public class MailAccount{

	public String address = "";
	public String password = "";
	public String hostname = "";
	/**
	 * Default -1 marks that no port is set; the string constructor always overwrites it.
	 */
	public int port = -1;
	public boolean ssl = false;
	public long lastMailDate;
	public AccountType accountType;
	
	public MailAccount(){}
	
	/**
	 * Reads the form written by toString:
	 * {address::password::hostname::port::ssl::lastMailDate::type}. Only the outer braces are
	 * stripped, and fields must not contain "::". Fewer than six fields, or non-numeric numbers,
	 * throw.
	 */
	public MailAccount(String s){
		s = s.substring(1, s.length() - 1);
		String[] array = s.split("::");
		this.address = array[0];
		this.password = array[1];
		this.hostname = array[2];
		this.port = Integer.valueOf(array[3]);
		// Only the number 1 turns SSL on; 0 or any other number leaves it off.
		this.ssl = Integer.valueOf(array[4]) == 1;
		this.lastMailDate = Long.valueOf(array[5]);
		// The seventh field is optional, and a six-field string gets OTHERS as its type.
		if(array.length>6)
			this.accountType = AccountType.getAccountTypeFromInt(Integer.valueOf(array[6]));
		else
			this.accountType = AccountType.OTHERS;
	}
	
	@Override
	public String toString(){
		int sslFlag = (this.ssl) ? 1 : 0;
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(this.address);
		sb.append("::");
		sb.append(this.password);
		sb.append("::");
		sb.append(this.hostname);
		sb.append("::");
		sb.append(this.port);
		sb.append("::");
		sb.append(sslFlag);
		sb.append("::");
		sb.append(this.lastMailDate);
		sb.append("::");
		sb.append(this.accountType.getInt());
		sb.append("}");
		return sb.toString();
	}
	
	public static class List extends ArrayList<MailAccount>{
		@Override
		public String toString(){
			
			// An empty list gives an empty string, which the List(String) constructor reads back
			// as an empty list.
			if(this.size()==0) return "";
			
			// The starting capacity assumes about 40 characters per account; the builder grows
			// past it if needed.
			StringBuilder sb = new StringBuilder(this.size() * 40);
			Iterator<MailAccount> it = this.iterator();
			while(it.hasNext()){
				MailAccount ma = it.next();
				sb.append(ma.toString());
				if(it.hasNext())
					sb.append(",");
			}
			return sb.toString();
		}
		
		public List(){}
		
		public List(String s){
			if(s.length()==0){
				return;
			}
			// Entries are split only on a comma between one entry's "}" and the next one's "{",
			// so fields may contain commas (though not "},{").
			String[] array = s.split("(?<=\\}),(?=\\{)");
			for(String a : array){
				this.add(new MailAccount(a));
			}
		}
	}
	
	public enum AccountType{
		GMAIL {
			@Override
			public int getInt() {
				return 0;
			}
		},
		YAHOO {
			@Override
			public int getInt() {
				return 1;
			}
		},
		OUTLOOK {
			@Override
			public int getInt() {
				return 2;
			}
		},
		OTHERS {
			@Override
			public int getInt() {
				return 3;
			}
		};
		
		public abstract int getInt();
		
		/**
		 * Inverse of getInt for 0 to 2; every other number, 3 included, maps to OTHERS.
		 */
		public static AccountType getAccountTypeFromInt(int i){
			switch(i){
			case 0:
				return GMAIL;
			case 1:
				return YAHOO;
			case 2:
				return OUTLOOK;
			default:
				return OTHERS;
			}
		}
	}
	
}
