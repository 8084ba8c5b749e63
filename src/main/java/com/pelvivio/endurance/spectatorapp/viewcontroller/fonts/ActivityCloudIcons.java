/*
 * Maps each named glyph of an icon font to the character that draws it, in the form the Iconify
 * library expects; ActivityCloudModule hands every constant to Iconify, which looks icons up by
 * key() and draws them with character().
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fonts;

import com.joanzapata.iconify.Icon;

public enum ActivityCloudIcons implements Icon {
    ac_icon_home('a'),
    ac_icon_add('b'),
    ac_icon_alert_solid('c'),
    ac_icon_alert('d'),
    ac_icon_back('e'),
    ac_icon_detail_solid('f'),
    ac_icon_detail('g'),
    ac_icon_fav_solid('h'),
    ac_icon_fav('i'),
    ac_icon_map_solid('j'),
    ac_icon_map('k'),
    ac_icon_minus('l'),
    ac_icon_people_solid('m'),
    ac_icon_people('n'),
    ac_icon_photo_solid('o'),
    ac_icon_photo('p'),
    ac_icon_search('q'),
    ac_icon_menu('r'),
    ac_icon_comment_solid('s'),
    ac_icon_comment('t'),
    ac_icon_like_solid('u'),
    ac_icon_like('v'),
    ac_icon_next('w'),
    ac_icon_spinner('x'),
    ac_icon_facebook('y'),
    ac_icon_add_friend('z'),
    ac_icon_check('1'),
    ac_icon_register('2'),
    ac_icon_remove('3'),
    ac_icon_trash('4'),
    ac_icon_rotate_r('5'),
    ac_icon_endurance_app_icon_output_edit('6'),
    ac_icon_share_ios('7'),
    ac_icon_download('8'),
    ac_icon_androidShare('9'),

    ac_icon_check_solid('*'),
    ac_icon_add_solid('#'),
    ac_icon_menu_ios('@'),
    ac_icon_menu_android('!'),
    ac_icon_check_bold_list('0'),

    ac_icon_add_friend_stroke('&'),
    ac_icon_signin_password('('),
    ac_icon_signin_email(')'),

    ac_icon_menu_user('U'),
    ac_icon_menu_sign('S'),
    ac_icon_menu_setting('['),
    ac_icon_qr_solid('Q'),
    ac_icon_info_solid('N'),
    ac_icon_warning_solid('A'),
    ac_icon_view('B'),
    ac_icon_view_solid('C');

    /**
     * Character for this icon within the font; each constant passes a different character, so no
     * two constants share a glyph slot.
     */
    char character;

    ActivityCloudIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        // Derives the lookup key from the constant name by swapping underscores for hyphens, so
        // ac_icon_home becomes ac-icon-home; renaming a constant changes the key that markup must
        // use.
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
