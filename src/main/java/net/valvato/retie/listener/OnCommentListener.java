/*
 * Callback reporting either a comment item with a hot flag or an error string.
 */
package net.valvato.retie.listener;

import net.valvato.retie.model.submodel.CommentItem;

public interface OnCommentListener{
	void onSuccess(boolean isHot, CommentItem item);
	void onFailure(String err);
}
