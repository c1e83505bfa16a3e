/*
 * Launches outside activities from intents whose actions, URIs, package, MIME type and extra keys
 * all come from StringTable lookups. Every launcher catches and prints its exceptions, so a
 * missing handler does not reach the caller, except that openInApp fetches the PackageManager
 * before its try block.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import app.strings.StringTable;

public class IntentUtil {

	public static String getDefaultString() {
		return StringTable.lookup(-9879549622618L);
	}
	
	public static void startChooser(Context context) {
		try {
			Intent intent = new Intent(StringTable.lookup(-11107910269274L));
			intent.setData(Uri.parse(StringTable.lookup(-11232464320858L)));
			// Wraps the intent in a system chooser whose title is another lookup.
			context.startActivity(Intent.createChooser(intent, StringTable.lookup(-11348428437850L)));
	    } catch (Exception e) {
		    e.printStackTrace();
	    }
	}

	public static void openDefaultLink(Context context) {
		// Passes a null URI, so the fallback branch always builds the link from the base string
		// and this suffix.
		openLinkOrFallback(context, StringTable.lookup(-10528089684314L), null);
	}

	public static void openLink(Context context, String uri) {
		// The suffix is used only if the given uri is null or empty.
		openLinkOrFallback(context, StringTable.lookup(-10463665174874L), uri);
	}

	
	public static void openLinkOrFallback(Context context, String suffix, String uri) {
		try {

			Intent intent = null;
			// A non-empty uri is opened as given and suffix is ignored; otherwise the link is the
			// looked-up base string followed by suffix.
			if (!TextUtils.isEmpty(uri)) {
				intent = new Intent(StringTable.lookup(-10141542627674L), Uri.parse(uri));
			} else {
				intent = new Intent(StringTable.lookup(-10257506744666L),
						Uri.parse(StringTable.lookup(-10373470861658L) + suffix));
			}

			context.startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void openInApp(Context context, String first, String second) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(StringTable.lookup(-11408557979994L));
		try {
			
			// The link is a looked-up prefix, then first, then a looked-up separator, then second.
			String uri = StringTable.lookup(-11524522096986L) +
					first + 
					StringTable.lookup(-11683435886938L) +
					second;
			
			intent.setPackage(StringTable.lookup(-11713500658010L));
			intent.setData(Uri.parse(uri));
			// The intent is pinned to one package; if that package cannot handle it, nothing
			// starts and no error is raised.
			if (intent.resolveActivity(pm) != null) {
				context.startActivity(intent);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startWithExtras(Context context, String first, String second) {
		try {

			Intent intent = new Intent(StringTable.lookup(-10592514193754L));
			intent.setType(StringTable.lookup(-10708478310746L));

			// Both arguments travel as string extras under looked-up keys, alongside the type set
			// above.
			intent.putExtra(StringTable.lookup(-10755722951002L), first);
			intent.putExtra(StringTable.lookup(-10880277002586L), second);

			context.startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
