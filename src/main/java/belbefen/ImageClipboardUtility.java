/*
 * Wraps an image in a Transferable that offers only the image flavor and gives it to the system
 * clipboard with a null owner, so no callback runs when another program later replaces the
 * contents.
 */
package belbefen;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts images on the system clipboard.
 */
public class ImageClipboardUtility {

	/** Replaces the system clipboard's contents with the image. */
	public static void setClipboard(Image image) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
	}

	/** Offers one image as DataFlavor.imageFlavor. */
	private static class ImageSelection implements Transferable {
		private final Image image;

		ImageSelection(Image image) {
			this.image = image;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			// Any other flavor, such as plain text, is refused with the exception the Transferable
			// contract calls for, so a paste target that asks for text receives nothing.
			if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
			return image;
		}
	}
}
