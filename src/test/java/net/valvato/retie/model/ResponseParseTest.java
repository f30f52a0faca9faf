/*
 * Runs short JSON replies through the parseJson methods of several response models under
 * StandInRunner. The tests cover list keys that are absent, a reply with no code wrapper, a start
 * reply without its splash entry, serialization, and an error reply. Each test builds its own
 * input inline, so no test depends on another.
 */
package net.valvato.retie.model;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The response models that the lists, the start screen and channel follows rest on. */
@RunWith(StandInRunner.class)
public class ResponseParseTest {

    /**
     * A success reply whose res holds only current, so every list-bearing model finds its list key
     * absent.
     */
    private static final String OK = "{\"code\":0,\"msg\":\"\",\"res\":{\"current\":\"0\"}}";

    @Test
    public void aSuccessWithoutItsListGivesAnEmptyList() throws Exception {
        // Each model must hand back an empty list, not null, so callers can iterate without a
        // check.
        assertTrue(ArticleSiteModel.parseJson(OK).getArticles().isEmpty());
        assertTrue(ChannelsModel.parseJson(OK).getChannels().isEmpty());
        assertTrue(CommentListModel.parseJson(OK).getComments().isEmpty());
        assertTrue(FavoriteMyModel.parseJson(OK).getArticles().isEmpty());
        assertTrue(MyCommentsModel.parseJson(OK).getComments().isEmpty());
    }

    @Test
    public void aBareResultIsReadEvenWhenATitleSaysCode() throws Exception {
        // There is no code, msg or res wrapper here, and an article subject of "code" puts that
        // word in the text anyway; the model must still read cnId and the one article from the top
        // level.
        ArticleChannelModel model = ArticleChannelModel.parseJson("{\"cnId\":4,\"articles\":[{\"aId\":1,\"subject\":\"code\"}]}");
        assertEquals(4, model.getCnId());
        assertEquals(1, model.getArticles().size());
    }

    @Test
    public void theStartResponseParsesWithoutItsSplash() throws Exception {
        IndexStartModel model = IndexStartModel.parseJson("{\"code\":0,\"msg\":\"\",\"res\":{\"articlechannel\":{\"cnId\":4},"
                + "\"channelmyfollow\":{\"channels\":[]},\"updatecheck\":{}}}");
        assertEquals(4, model.getArticleChannelModel().getCnId());
        // updatecheck is an empty object, and the splash model must come back null rather than
        // half-filled.
        assertNull(model.getUpdateSplashModel());
    }

    @Test
    public void favouritesReadTheirChannelAndTotal() throws Exception {
        FavoriteMyModel model = FavoriteMyModel.parseJson("{\"code\":0,\"msg\":\"\",\"res\":{\"cnId\":7,\"total\":12,\"articles\":[]}}");
        assertEquals(7, model.getCnId());
        assertEquals(12, model.getTotal());
    }

    @Test
    public void anArticleWithItsShareCanBeSerialized() throws Exception {
        ArticleViewModel model = ArticleViewModel.parseJson("{\"code\":0,\"msg\":\"\",\"res\":{\"aId\":5,\"share\":"
                + "{\"subject\":\"s\",\"summary\":\"m\",\"image\":\"\",\"url\":\"u\"}}}");
        // writeObject throws NotSerializableException if the model or its nested share object
        // cannot be serialized; the test passes when nothing is thrown.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(model);
    }

    @Test
    public void aChannelFollowErrorKeepsTheServersMessage() throws Exception {
        // A nonzero code with no res: the item still carries the code and the server's message
        // text.
        ChannelItem item = ChannelItem.parseJson("{\"code\":3,\"msg\":\"已关注\"}");
        assertEquals(3, item.getCode());
        assertEquals("已关注", item.getMsg());
    }
}
