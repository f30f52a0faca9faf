/*
 * Feeds one canned server reply (a code, a message and a res object with article fields and a
 * one-entry commentsRecently array) through CommentListModel.parseJson, then checks the article
 * fields and the single comment it reads back.
 */
package net.valvato.retie.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.valvato.retie.model.submodel.CommentItem;

import org.junit.Test;

public class CommentListModelTest {

    @Test
    public void parseJsonReadsTheArticleAndItsComments() throws Exception {
        String json = "{\"code\":0,\"msg\":\"\",\"res\":{\"aId\":101,\"subject\":\"Hello\",\"current\":\"-1\","
                + "\"total\":1,\"isFavorite\":2,\"commentNum\":5,\"ext\":\"e5\",\"commentsRecently\":["
                + "{\"commentId\":9,\"commentContent\":\"nice\",\"commentUser\":\"amy\",\"commentDigs\":1,\"digged\":1}]}}";
        CommentListModel model = CommentListModel.parseJson(json);
        assertEquals(101, model.getAId());
        assertEquals("Hello", model.getSubject());
        // current is a string in the reply and comes back as the string "-1", not as a number.
        assertEquals("-1", model.getCurrent());
        assertEquals(5, model.getCommentNum());
        // The reply sends isFavorite as 2, so a nonzero value on its own does not make the article
        // a favourite.
        assertFalse("only 1 counts as a favourite", model.isFavorite());
        assertEquals(1, model.getComments().size());
        CommentItem item = model.getComments().get(0);
        assertEquals(9, item.getCommentId());
        assertEquals("amy", item.getCommentUser());
        // digged is 1 in the reply, which reads back as true.
        assertTrue(item.isDigged());
    }
}
