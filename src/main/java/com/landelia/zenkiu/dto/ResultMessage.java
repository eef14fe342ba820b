/*
 * Pairs a nullable Boolean Success with a Message string; the no-argument constructor leaves both
 * null.
 */
package com.landelia.zenkiu.dto;

public class ResultMessage {
	public ResultMessage() {
		
	}
	
	/**
	 * @param Success
	 * @param Message
	 */
	public ResultMessage(Boolean Success, String Message) {
		this.Success = Success;
		this.Message = Message;
	}
	
	public Boolean Success;
	public String Message;	
}
