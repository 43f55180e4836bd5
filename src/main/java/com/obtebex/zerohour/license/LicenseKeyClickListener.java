/*
 * Handles two clicks on the license key screen: mode 0 puts the activity's remembered key back
 * into the field, and every other mode normalizes the typed key, checks that it is long enough and
 * hands it to a LicenseTask on a new thread. Both read and change state that lives on
 * LicenseActivity.
 */
package com.obtebex.zerohour.license;

import android.view.View;
import android.widget.EditText;

public final class LicenseKeyClickListener implements View.OnClickListener {
            public final byte mode;
            public final LicenseActivity activity;
            public final EditText keyField;

            public LicenseKeyClickListener(LicenseActivity activity, EditText keyField, byte mode) {
                this.mode = mode;
                this.activity = activity;
                this.keyField = keyField;
            }

            @Override
            public void onClick(View view) {
                switch (mode) {
                    case 0 -> fillLastKey(view);
                    default -> submitKey(view);
                }
            }

            private void fillLastKey(View view) {
                // Refill the field with the remembered key, if there is one.
                        final LicenseActivity activity = this.activity;
                        final EditText keyField = this.keyField;
                        // With no remembered key the tap does nothing; otherwise the cursor moves
                        // to the end and the page layout is hidden.
                        if (activity.clipboardKey != null) {
                            keyField.setText(activity.clipboardKey);
                            keyField.setSelection(keyField.length());
                            activity.pageLayout.setVisibility(View.GONE);
                        }
            }

            private void submitKey(View view) {
                final LicenseActivity activity = this.activity;
                final EditText keyField = this.keyField;
                        // Normalize the entered code and check it on a background thread.
                        final String code = ZfCodeUtils.normalizeCode(keyField.getText().toString());
                        // The normalized form is written back so the field shows exactly what gets
                        // checked.
                        keyField.setText(code);
                        // Counts only ASCII letters and digits and needs at least 12;
                        // "ABCD-EFGH-IJK" has 11 and is rejected with a red message and no thread.
                        if (code.replaceAll("[^A-Za-z0-9]", "").length() < 12) {
                            activity.setProgressMessage(activity.russian ? "Введите ключ полностью." : "Enter the full key.", 0xFFD9534F);
                            return;
                        }
                        // The button enters its loading state before the thread starts, while the
                        // field holds the checked code.
                        activity.actionButton.setLoading(true);
                        activity.setProgressMessage(activity.russian ? "Проверяем ключ…" : "Checking the key…", 0xFF8E918A);
                        new Thread(new LicenseTask(activity, code, (byte) 0)).start();
            }

        }
