// Stands in for the platform's GIF decoder behind android.graphics.Movie, which Robolectric lacks (its
// Movie decodes nothing, so decodeByteArray gives null). The GIF is read with the JDK's javax.imageio:
// the Movie answers the GIF's own width and height (its logical screen) and its duration, the sum of
// its frames' delays in ms; bytes that are no GIF give null, as on a device. It draws no frames.
// StandInRunner adds it to every run.
package net.valvato.standin;

import android.graphics.Movie;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Movie.class)
public class GifMovie {

	private int width;
	private int height;
	private int duration;

	@Implementation
	protected static Movie decodeByteArray(byte[] data, int offset, int length) {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try {
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length)));
			IIOMetadataNode screen = first(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
			Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
			GifMovie gif = Shadow.extract(movie);
			gif.width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
			gif.height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
			for (int i = 0; i < reader.getNumImages(true); i++) {
				IIOMetadataNode control = first(reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0"), "GraphicControlExtension");
				if (control != null) {
					// delayTime counts hundredths of a second
					gif.duration += 10 * Integer.parseInt(control.getAttribute("delayTime"));
				}
			}
			return movie;
		} catch (IOException e) {
			return null;
		} finally {
			reader.dispose();
		}
	}

	private static IIOMetadataNode first(Node tree, String name) {
		return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
	}

	@Implementation
	protected int width() {
		return width;
	}

	@Implementation
	protected int height() {
		return height;
	}

	@Implementation
	protected int duration() {
		return duration;
	}
}
