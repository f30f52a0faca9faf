/*
 * Wraps a follow-update reply whose only content is the shared envelope fields.
 */
package net.valvato.retie.model;

public class ChannelUpdateFollowModel extends BaseModel {
	private static final long serialVersionUID = -5986379437223095324L;

	public ChannelUpdateFollowModel(String json) {
		super(json);
	}
}
