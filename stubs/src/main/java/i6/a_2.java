// Stand-in for an obfuscated AndroidX Core/Emoji2 helper: maps a font file and reads its metadata.
package i6;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Font file helpers: x maps the file behind a Uri, y reads the metadata list of a mapped font.
 */
public class a_2
{
    /**
     * The file behind the Uri mapped read-only, or null when it cannot be opened.
     */
    public static MappedByteBuffer x(Context context, Uri uri)
    {
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r"))
        {
            if (descriptor == null)
            {
                return null;
            }
            try (FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor()))
            {
                FileChannel channel = stream.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The metadata list of a mapped font; the stand-in keeps the mapped bytes themselves.
     */
    public static Object y(MappedByteBuffer buffer)
    {
        return buffer.asReadOnlyBuffer();
    }
}
