// Stands in for China Mobile's one-key sign-in SDK (com.cmic.gen.sdk), which can't be had: the auth
// page's theme (privacy line, its sizes and colours, the privacy checkbox images by drawable name).
package com.cmic.gen.sdk.view;

public class GenAuthThemeConfig {
    public static final String OPERATOR_TERMS = "$$运营商条款$$";

    final String privacy;
    final String clauseName;
    final String clauseUrl;
    final int textSize;
    final int textColor;
    final int clauseColor;
    final int operatorColor;
    final String checkedImage;
    final String uncheckedImage;
    final int checkBoxWidth;
    final int checkBoxHeight;

    private GenAuthThemeConfig(Builder b) {
        privacy = b.privacy;
        clauseName = b.clauseName;
        clauseUrl = b.clauseUrl;
        textSize = b.textSize;
        textColor = b.textColor;
        clauseColor = b.clauseColor;
        operatorColor = b.operatorColor;
        checkedImage = b.checkedImage;
        uncheckedImage = b.uncheckedImage;
        checkBoxWidth = b.checkBoxWidth;
        checkBoxHeight = b.checkBoxHeight;
    }

    public static class Builder {
        private String privacy = "登录即同意" + OPERATOR_TERMS;
        private String clauseName;
        private String clauseUrl;
        private int textSize = 12;
        private int textColor = 0xff666666;
        private int clauseColor = 0xff0090ff;
        private int operatorColor = 0xff0090ff;
        private String checkedImage;
        private String uncheckedImage;
        private int checkBoxWidth = 14;
        private int checkBoxHeight = 14;

        public Builder setPrivacyAlignment(String privacy, String clauseName, String clauseUrl) {
            if (privacy != null) {
                this.privacy = privacy;
            }
            this.clauseName = clauseName;
            this.clauseUrl = clauseUrl;
            return this;
        }

        public Builder setPrivacyText(int textSize, int textColor, int clauseColor, int operatorColor) {
            this.textSize = textSize > 0 ? textSize : this.textSize;
            this.textColor = textColor;
            this.clauseColor = clauseColor;
            this.operatorColor = operatorColor;
            return this;
        }

        public Builder setCheckBoxImgPath(String checkedImage, String uncheckedImage, int width, int height) {
            this.checkedImage = checkedImage;
            this.uncheckedImage = uncheckedImage;
            this.checkBoxWidth = width;
            this.checkBoxHeight = height;
            return this;
        }

        public GenAuthThemeConfig build() {
            return new GenAuthThemeConfig(this);
        }
    }
}
