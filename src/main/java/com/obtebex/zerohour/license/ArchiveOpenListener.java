/*
 * Handles a click on an archive file. Mode 0 passes path and archiveType to the activity's setup
 * launcher, and any other mode tries to open the file in an outside app. For outside opening it
 * first gives the file the archive extension under a name that does not collide with an existing
 * file. It then tries a view intent once per candidate MIME type. If no share URI is available or
 * no app accepts any type, it shows a message card asking the user to install an archiver. A
 * successful rename sets the activity's scanResult to null.
 */
package com.obtebex.zerohour.license;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.PathInterpolator;

import java.io.File;
import java.util.Locale;

public final class ArchiveOpenListener implements View.OnClickListener {
    public final LicenseActivity activity;
    public final String path;
    public final String archiveType;
    public final byte mode;

    public ArchiveOpenListener(LicenseActivity activity, String path, String archiveType, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.path = path;
        this.archiveType = archiveType;
    }

    @Override
	public void onClick(View view) {
        switch (this.mode) {
            case 0: {
                PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
                this.activity.launchSetup(this.path, this.archiveType);
                return;
            }
            default: {
                PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
                File file = new File(this.path);
                // For archiveType 7z this gives .7z, so a file already named pack.7z or PACK.7Z is
                // not renamed.
                String extension = Strings.concat(".", this.archiveType);
                // Добавляем файлу расширение архива, не затирая уже существующие файлы.
                if (!file.getName().toLowerCase(Locale.ROOT).endsWith(extension)) {
                    // A trailing .bin or .download is dropped, ignoring case, before the extension
                    // is added: pack.download becomes pack.7z.
                    String nameWithoutArchiveSuffix = file.getName().replaceFirst("(?i)\\.(bin|download)$", "");
                    File candidate = new File(file.getParentFile(), nameWithoutArchiveSuffix + extension);
                    // If pack.7z exists, the loop tries pack (2).7z, then pack (3).7z and so on
                    // until the name is free.
                    int counter = 2;
                    while (candidate.exists()) {
                        candidate = new File(file.getParentFile(), nameWithoutArchiveSuffix + " (" + counter + ")" + extension);
                        ++counter;
                    }
                    // When renameTo fails, file keeps the original File and everything below uses
                    // the old name.
                    if (file.renameTo(candidate)) {
                        this.activity.scanResult = null;
                        file = candidate;
                    }
                }
                Uri uri = ZeroFrontSupport.getShareUri(this.activity, file);
                boolean isRar = "rar".equals(this.archiveType);
                // Only rar has three MIME aliases, tried in order. Every other archiveType uses
                // the single 7z type.
                String[] mimes = isRar ? new String[]{"application/vnd.rar", "application/x-rar-compressed", "application/rar"} : new String[]{"application/x-7z-compressed"};
                if (uri != null) {
                    int idx = 0;
                    // Returns on the first MIME type some app accepts. ActivityNotFoundException
                    // moves on to the next type.
                    for (int n = mimes.length; idx < n; ++idx) {
                        String mime = mimes[idx];
                        try {
                            // The receiving app may read the content URI.
                            Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            this.activity.startActivity(intent);
                            return;
                        }
                        catch (ActivityNotFoundException ignored) {
                            continue;
                        }
                    }
                }
                // Reached when uri is null or when no app handled any of the MIME types.
                String title = this.activity.russian ? "Нужен архиватор" : "An archiver is needed";
                String body = this.activity.russian ? "Файл " + file.getName() + " — архив " + this.archiveType.toUpperCase(Locale.ROOT) + ". Установите бесплатный ZArchiver, откройте в нём этот файл → «Извлечь здесь», затем вернитесь сюда." : "The file " + file.getName() + " is a " + this.archiveType.toUpperCase(Locale.ROOT) + " archive. Install the free ZArchiver, open the file there → Extract here, then come back.";
                this.activity.showMessageCard("inventory_2", -1005520, title, body, this.activity.russian ? "Позже" : "Later", this.activity.russian ? "Открыть Google Play" : "Open Google Play", new LicenseActionTask(this.activity, (byte) 23), null);
                return;
            }
        }
    }
}
