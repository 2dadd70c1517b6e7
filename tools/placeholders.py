#!/usr/bin/env python3
"""Makes the plain placeholder art of src/main/res/drawable: one solid shape each, in colours that tell things
(coins gold, hints blue, overlay teal, sections orange, skins pink, VIP purple, ads green, locks grey) and a
control's states apart (a tool's second state, a selected tab, a switch that is on), with a word on a button
that has none. Backgrounds and progress bars are XML shapes; everything else is a small PNG (ImageMagick).

usage: placeholders.py NAME...   (names as in R.drawable, or an asset's path such as skin/effect/RightEff9; an existing
file is left alone)
"""
import os
import re
import subprocess
import sys

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "drawable")
ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
CONVERT = "/usr/bin/convert"
FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"

GOLD, BLUE, TEAL, ORANGE, PINK, PURPLE, GREEN, GREY, RED, DARK, LIGHT, WHITE = (
    "#F5B800", "#2F80ED", "#00A3A3", "#F2994A", "#E0559B", "#7B43D7", "#27AE60", "#9E9E9E", "#EB5757",
    "#333333", "#EDE7F6", "#FFFFFF")

# (pattern, shape, colour, word, size); the first match wins. shape: circle, dot (ringed circle), square, round (rounded rect)
RULES = [
    (r"^skin/effect/", "circle", GOLD, "", 64),
    (r"btn_back|ic_back_black", "round", DARK, "Back", 48),
    (r"ic_pvp_title_win", "round", GREEN, "WIN", 96),
    (r"ic_pvp_title_lose", "round", RED, "LOSE", 96),
    (r"btn_(black_)?close(_black)?", "round", DARK, "X", 48),
    (r"btn_c_exit", "round", RED, "Exit", 96),
    (r"btn_c_restart", "round", ORANGE, "Restart", 96),
    (r"btn_c_start", "round", GREEN, "Start", 96),
    (r"ic_btn_yellow|ic_spin_bt", "round", GOLD, "Go", 96),
    (r"pt_xzbj_zt", "round", DARK, "II", 48),
    (r"pt_xzbj_fdj1$", "round", TEAL, "Img", 48),
    (r"pt_xzbj_fdj2$", "round", BLUE, "Hint", 48),
    (r"pt_xzbj_fdj4$", "round", GREY, "Edge", 48),
    (r"pt_xzbj_fdj6$", "round", GREY, "Pic", 48),
    (r"ic_clear$", "round", GREY, "Clear", 48),
    (r"ic_clear_2", "round", PURPLE, "Clear", 48),
    (r"ic_quadrant_none", "round", GREY, "Part", 48),
    (r"ic_quadrant_focus", "round", ORANGE, "Part", 48),
    (r"ic_game_skin|ic_skinentericon|iconskin", "round", PINK, "Skin", 48),
    (r"ic_shop$", "round", GOLD, "Shop", 48),
    (r"ic_gift$|ic_check_in_gift", "round", RED, "Gift", 48),
    (r"ic_trophy|ic_pvp_result_cup", "round", GOLD, "Cup", 48),
    (r"ic_pvp$", "round", RED, "PvP", 48),
    (r"ic_pvp_select", "round", GOLD, "", 48),
    (r"ic_game_pvp_pk|ic_pvp_pk_k", "round", DARK, "VS", 48),
    (r"ic_pvp_pk_blue", "square", BLUE, "", 96),
    (r"ic_pvp_pk_red", "square", RED, "", 96),
    (r"ic_game_pvp_bg_blue", "square", "#BBDEFB", "", 96),
    (r"ic_pvp_result_bg_1", "square", "#14213D", "", 96),
    (r"ic_pvp_result_bg_2", "square", "#1F3B57", "", 96),
    (r"ic_pvp_result_bg_3", "square", "#3D3D4E", "", 96),
    (r"ic_game_pvp_bg_red", "square", "#FFCDD2", "", 96),
    (r"ic_spin$", "round", ORANGE, "Spin", 48),
    (r"setting", "round", GREY, "Set", 48),
    (r"pt_tj_bq1$", "round", PINK, "Fav", 48),
    (r"pt_tj_bq1_2", "round", GREY, "Fav", 48),
    (r"ic_event_card_unkonw", "round", GREY, "?", 48),
    (r"ic_event_card_search", "circle", BLUE, "?", 48),
    (r"ic_classify_more", "round", PURPLE, "All", 48),
    (r"ic_help", "round", BLUE, "?", 48),
    (r"ic_play_record", "round", BLUE, "Best", 48),
    (r"ic_image_delete|ic_icon_delete", "round", RED, "Del", 48),
    (r"ic_image_more", "round", GREY, "...", 48),
    (r"ic_import_create|ic_plus|ic_remove_ad_add", "round", PURPLE, "+", 48),
    (r"pt_tb_fx", "round", BLUE, "Share", 48),
    (r"pt_tb_bc", "round", GREEN, "Save", 48),
    (r"zt_kg1", "round", GREEN, "On", 48),
    (r"zt_kg2", "round", GREY, "Off", 48),
    (r"pt_tbd_(tk|mrpt|tj|wdpt)$|pt_tbd_hd$", "circle", GREY, "", 48),
    (r"pt_tbd_(tk1|mrpt1|tj1|wdpt1|hd2)", "circle", PURPLE, "", 48),
    (r"ic_rate_1", "circle", RED, "", 64),
    (r"ic_rate_2", "circle", ORANGE, "", 64),
    (r"ic_rate_3", "circle", GOLD, "", 64),
    (r"ic_rate_4", "circle", "#8BC34A", "", 64),
    (r"ic_rate_5", "circle", GREEN, "", 64),
    (r"ic_rate_star$", "circle", GOLD, "", 48),
    (r"ic_rate_stard", "circle", GREY, "", 48),
    (r"ic_grid_\d+", "square", "#80FFFFFF", "", 96),
    (r"pic_mask", "square", WHITE, "", 64),
    (r"pic_pro", "square", "#99000000", "", 64),
    (r"ic_coin|coin", "circle", GOLD, "", 48),
    (r"ic_hit|hint", "circle", BLUE, "", 48),
    (r"ic_tu", "circle", TEAL, "", 48),
    (r"ic_block", "square", ORANGE, "", 48),
    (r"ic_skin_focus", "square", GOLD, "", 48),  # the selected skin's tile, apart from the skins' own pink
    (r"ic_skin", "square", PINK, "", 48),
    (r"vip", "round", PURPLE, "VIP", 48),
    (r"ic_ad|ads|icon_event_remove_ad", "round", GREEN, "AD", 48),
    (r"lock", "square", GREY, "", 48),
    (r"ic_logo", "round", PURPLE, "Puzzle", 96),
    (r"ic_new|new_flag|ic_image_new|sale", "round", RED, "New", 48),
    (r"red|ic_check_red", "dot", RED, "", 16),
    (r"done|gou|xuanzhong", "circle", GREEN, "", 48),
    (r"loading|wait_download|ic_badge_load|ic_image_download", "circle", GREY, "", 48),
    (r"fail", "circle", RED, "", 48),
    (r"light", "circle", "#FFF59D80", "", 96),
    (r"_bg|bj|di$|_di|bg_|ic_banner|title|ic_shadow|ic_empty|iconbj|iconk|pt_sc_bj", "square", LIGHT, "", 96),
    (r".*", "square", PURPLE, "", 48),
]


def png(name, shape, colour, word, size):
    out = os.path.join(ASSETS, name) if "/" in name else os.path.join(RES, name + ".png")
    cmd = [CONVERT, "-size", "%dx%d" % (size, size), "xc:none", "-fill", colour]
    m = size - 1
    if shape == "dot":  # a red dot with a white ring, so that it shows on a red button too
        cmd += ["-stroke", WHITE, "-strokewidth", "2", "-draw", "circle %d,%d %d,1" % (size // 2, size // 2, size // 2)]
    elif shape == "circle":
        cmd += ["-draw", "circle %d,%d %d,0" % (size // 2, size // 2, size // 2)]
    elif shape == "round":
        cmd += ["-draw", "roundrectangle 0,0 %d,%d %d,%d" % (m, m, size // 5, size // 5)]
    else:
        cmd += ["-draw", "rectangle 0,0 %d,%d" % (m, m)]
    if word:
        point = max(8, min(size // 3, int(size * 1.4 / max(len(word), 1))))
        cmd += ["-font", FONT, "-pointsize", str(point), "-fill", WHITE, "-gravity", "center",
                "-annotate", "0", word]
    subprocess.run(cmd + ["-strip", "png:" + out], check=True)


def xml(name, body):
    with open(os.path.join(RES, name + ".xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n' + body + "\n")


def shape(colour, radius="8dp", stroke=None):
    s = '    <stroke android:width="1dp" android:color="%s" />\n' % stroke if stroke else ""
    return ('<shape xmlns:android="http://schemas.android.com/apk/res/android">\n'
            '    <solid android:color="%s" />\n%s    <corners android:radius="%s" />\n</shape>' % (colour, s, radius))


def progress(back, front):
    return ('<layer-list xmlns:android="http://schemas.android.com/apk/res/android">\n'
            '    <item android:id="@android:id/background">\n'
            '        <shape><solid android:color="%s" /><corners android:radius="4dp" /></shape>\n    </item>\n'
            '    <item android:id="@android:id/progress">\n'
            '        <clip><shape><solid android:color="%s" /><corners android:radius="4dp" /></shape></clip>\n'
            '    </item>\n</layer-list>' % (back, front))


COLOUR_NAMES = {"white": WHITE, "gray": "#E0E0E0", "full_gray": "#E0E0E0", "red": RED, "yellow": GOLD,
                "black_a": "#66000000", "black_a2": "#99000000", "16_black_a": "#66000000", "rt_black": "#99000000"}


def make(name):
    if os.path.exists(os.path.join(ASSETS, name)) or any(os.path.exists(os.path.join(RES, name + ext))
                                                         for ext in (".png", ".xml", ".9.png")):
        return
    if name.startswith("bg_radius_") or name == "bg_coin" or name in ("bg_pvp", "bg_classify_more"):
        key = name[len("bg_radius_"):]
        hexes = re.findall(r"[0-9a-f]{6}", key)
        colour = "#FF" + hexes[-1].upper() if hexes else COLOUR_NAMES.get(
            re.sub(r"^(\d+_)?((lb|lr|lt|btm|8)_)?", "", key), None)
        if key.endswith("_a") and hexes:
            colour = "#99" + hexes[-1].upper()
        if "skin_title_focus" in key:
            colour = PURPLE
        elif colour is None:
            colour = {"bg_coin": "#66000000", "bg_pvp": LIGHT, "bg_classify_more": LIGHT}.get(name, LIGHT)
        stroke = WHITE if "stroke" in key else None
        xml(name, shape(colour if not stroke else "#00000000", "8dp", stroke))
    elif name.startswith("btn_") and name[4:] in ("blue", "green", "grey", "purple", "yellow"):
        xml(name, shape({"blue": BLUE, "green": GREEN, "grey": GREY, "purple": PURPLE, "yellow": GOLD}[name[4:]],
                        "24dp"))
    elif re.match(r"ic_event_(album|card|puzzle)_title_bg$", name):
        # an event kind's label: a plain shape that fits its text, dark enough for white words
        xml(name, shape({"album": PURPLE, "card": ORANGE, "puzzle": TEAL}[name.split("_")[2]], "4dp"))
    elif name in ("tab_indicator", "scrollbar_thumb"):
        xml(name, shape(PURPLE, "2dp"))
    elif name == "scrollbar_track":
        xml(name, shape("#22000000", "2dp"))
    elif name == "white_alpha_gradient":
        xml(name, '<shape xmlns:android="http://schemas.android.com/apk/res/android">\n'
                  '    <gradient android:angle="90" android:startColor="#FFFFFFFF" android:endColor="#00FFFFFF" />\n'
                  '</shape>')
    elif name.endswith("_progress") and name.startswith(("item_", "lottery")):
        xml(name, progress("#33000000", GOLD if "sign" in name or "lottery" in name else PURPLE))
    else:
        # a tool's second state: the same word on another colour
        second = name.startswith("pt_xzbj_fdj") and name.endswith("_2")
        for pattern, sh, colour, word, size in RULES:
            if re.search(pattern, name[:-2] if second else name):
                colour = PURPLE if second else colour
                png(name, sh, colour, word, size)
                break


if __name__ == "__main__":
    os.makedirs(RES, exist_ok=True)
    for n in sys.argv[1:]:
        make(n)
