/*
 * Carries a server reply's code, subcode and message, and translates them into an HSSError.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;

final class ServerResponse {
	public int code, subCode;
	public String message;
	public ServerResponse( int code , int subCode , String message )
	{
		this.code = code;
		this.subCode = subCode;
		this.message = message;
	}
	
	public static HSSError toHssError( ServerResponse r )
	{
		HSSError error;
		

		// A missing reply becomes code 8 with subcode 0 and no message.
		if( r == null )
		{
			error = new HSSError( 8 , 0 , null );
		}
		else
		{
			// Codes 1 to 3 keep their value, 0 becomes 6, and 4 or any unknown code becomes 8;
			// each of these keeps the reply's subcode and message.
			switch( r.code )
			{
				case 0:
					error = new HSSError( 6 , r.subCode , r.message );
					break;

				case 1:
					error = new HSSError( 1 , r.subCode , r.message );
					break;
				
				case 2:
					error = new HSSError( 2 , r.subCode , r.message );
					break;
					
				case 3:
					error = new HSSError( 3 , r.subCode , r.message );
					break;

				case 4:
					error = new HSSError( 8 , r.subCode , r.message );
					break;
					
				// Code 5 is decided by subcode alone and drops the message: subcode 1 gives 5, 2
				// gives 4, anything else gives 6. For example (5, 2, "x") yields HSSError(4, 0,
				// null).
				case 5:
					switch( r.subCode )
					{
						case 1:
							error = new HSSError( 5 , 0 , null );
							break;
							
						case 2:
							error = new HSSError( 4 , 0 , null );
							break;
							
							default:
								error = new HSSError( 6 , 0 , null );
					}
					
					break;
					
					default:
						error = new HSSError( 8 , r.subCode , r.message );
			}
				
		}
		
		return error;
	}
}
