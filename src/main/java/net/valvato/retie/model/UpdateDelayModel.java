/*
 * Carries only what BaseModel takes from a response body and adds no fields.
 */
package net.valvato.retie.model;

public class UpdateDelayModel extends BaseModel {
	
	private static final long serialVersionUID = -6931116998236349405L;

	public UpdateDelayModel(String responseBody) {
		super(responseBody);
	}
}
