#!/usr/bin/env python3
"""Makes the sample content that the content-server stand-in (stubs/cdn/ContentServer.java) serves from
stubs/content: the files that GameRules' URLs name for the entries of the bundled config (assets/config).
Plain placeholders by the art rule (one solid shape each, a word on it, a colour per kind); previews, play
images and banners are then encrypted as the app reads them (AES/CBC/PKCS5Padding with the key and IV of
CipherKeys.kt); skin frames are compiled 9-patch PNGs (aapt), as ImageUtils.drawNinePatchFrame needs.

usage: make-content.py   (rewrites every file listed below; add a name here and run it again)
"""
import os
import re
import subprocess
import tempfile

TOP = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
OUT = os.path.join(TOP, "stubs", "content", "res")
KEYS = os.path.join(TOP, "src", "main", "java", "com", "callevex", "ai", "puzzle", "utils", "CipherKeys.kt")
CONVERT = "/usr/bin/convert"
FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"

BLUE, GREEN, ORANGE, PURPLE, RED, GOLD, PINK, TEAL = (
    "#2F80ED", "#27AE60", "#F2994A", "#7B43D7", "#EB5757", "#F5B800", "#E0559B", "#00A3A3")

# folder under res/ -> (file name, colour, word, width, height, shape); shape: square, round, circle, ring (a frame's
# border: the result screen shows a frame icon's top-left corner, zoomed, in each cell)
PICTURES = [("d000%d.jpg" % n, BLUE, "Daily %d" % n) for n in (1, 2, 3)] + \
    [("f000%d.jpg" % n, GREEN, "Free %d" % n) for n in (1, 2, 3)] + \
    [("t%d_%d.jpg" % (t, n), ORANGE, "Album %d" % n) for t in (1001, 1002, 1003) for n in (1, 2)] + \
    [("e%d_%d.jpg" % (t, n), TEAL, "Event %d" % n) for t, count in ((2001, 17), (2002, 2)) for n in range(1, count + 1)]
ENCRYPTED = {
    "preview4": [(name, colour, word, 480, 480, "square") for name, colour, word in PICTURES] +
                [("theme%d.jpg" % t, PURPLE, "Album", 480, 480, "square") for t in (1001, 1002, 1003, 2001, 2002)] +
                [("pvp%d.jpg" % n, RED, "PvP %d" % n, 480, 480, "square") for n in (1, 2)],
    "game2": [(name, colour, word, 960, 960, "square") for name, colour, word in PICTURES],
    "banner3": [("act%d_small.jpg" % a, TEAL, "Event", 480, 240, "square") for a in range(101, 111)] +
               [("album1001_small.jpg", PURPLE, "Album", 480, 240, "square"),
                ("vip_banner.jpg", GOLD, "VIP", 720, 336, "square"),
                ("daily_banner_1", BLUE, "Month 1", 720, 360, "square"),
                ("daily_banner_2", BLUE, "Month 2", 720, 360, "square")],
}
PLAIN = {
    "event": [item for a in (101, 102, 103) for item in (
              ("act%d_top.jpg" % a, TEAL, "Event", 720, 360, "square"),
              ("act%d_logo.png" % a, GOLD, "Logo", 240, 120, "round"),
              ("act%d_bg1.png" % a, TEAL, "", 480, 120, "round"),
              ("act%d_bg2.png" % a, GREEN, "", 480, 120, "round"),
              ("act%d_flag.png" % a, ORANGE, "", 96, 96, "circle"))],
    "badge": [("badge%d.png" % n, GOLD, "Badge", 192, 192, "circle") for n in (1, 2, 3)],
    "skin/bg": [item for n, colour in ((1, "#EDE7F6"), (2, "#E3F2FD"), (4, "#E8F5E9"), (5, "#FFF3E0")) for item in (
                ("bg%d" % n, colour, "", 720, 1280, "square"),
                ("bg%d_icon.png" % n, colour, "Bg", 160, 160, "round"))],
    "skin/frame": [("kuang%d_icon.png" % n, colour, "", 160, 160, "ring") for n, colour in ((1, PINK), (2, PURPLE))],
    "skin/effect": [("effect1", GOLD, "", 64, 64, "circle"),
                    ("effect1_icon.png", GOLD, "Star", 160, 160, "round")],
}
FRAMES = {"skin/frame": [("kuang1", PINK), ("kuang2", PURPLE)]}


def keys():
    text = open(KEYS, encoding="utf-8").read()
    return [re.search(r'const val %s = "([^"]+)"' % n, text).group(1).encode().hex() for n in ("key", "iv")]


def picture(path, colour, word, width, height, shape):
    ext = os.path.splitext(path)[1] or ".png"
    cmd = [CONVERT, "-size", "%dx%d" % (width, height), "xc:" + ("white" if ext == ".jpg" else "none"),
           "-fill", colour]
    w, h = width - 1, height - 1
    if shape == "circle":
        cmd += ["-draw", "circle %d,%d %d,0" % (width // 2, height // 2, width // 2)]
    elif shape == "ring":
        cmd += ["-fill", "none", "-stroke", colour, "-strokewidth", str(width // 8),
                "-draw", "rectangle %d,%d %d,%d" % (width // 16, height // 16, w - width // 16, h - height // 16)]
    elif shape == "round":
        cmd += ["-draw", "roundrectangle 0,0 %d,%d %d,%d" % (w, h, min(width, height) // 5, min(width, height) // 5)]
    else:
        cmd += ["-draw", "rectangle 0,0 %d,%d" % (w, h)]
    if word:
        point = max(8, min(height // 3, int(width * 1.4 / len(word))))
        cmd += ["-font", FONT, "-pointsize", str(point), "-fill", "white", "-gravity", "center",
                "-annotate", "0", word]
    subprocess.run(cmd + ["-strip", ("jpg:" if ext == ".jpg" else "png:") + path], check=True)


def frame(path, colour):
    """A 96x96 frame: a 16 px border, stretched in the middle of each side, content inside the border."""
    with tempfile.TemporaryDirectory() as tmp:
        src = os.path.join(tmp, "frame.9.png")
        subprocess.run([CONVERT, "-size", "98x98", "xc:none", "+antialias", "-stroke", colour, "-strokewidth", "16",
                        "-fill", "none", "-draw", "rectangle 9,9 88,88", "-stroke", "none", "-fill", "black",
                        "-draw", "line 40,0 57,0", "-draw", "line 0,40 0,57", "-draw", "line 97,17 97,80",
                        "-draw", "line 17,97 80,97", "-strip", src], check=True)
        subprocess.run(["aapt", "singleCrunch", "-i", src, "-o", path], check=True, stdout=subprocess.DEVNULL)


def main():
    key, iv = keys()
    for folder, items in list(ENCRYPTED.items()) + list(PLAIN.items()):
        os.makedirs(os.path.join(OUT, folder), exist_ok=True)
        for name, *art in items:
            path = os.path.join(OUT, folder, name)
            picture(path, *art)
            if folder in ENCRYPTED:
                subprocess.run(["openssl", "enc", "-aes-128-cbc", "-K", key, "-iv", iv, "-in", path,
                                "-out", path + ".enc"], check=True)
                os.replace(path + ".enc", path)
    for folder, items in FRAMES.items():
        os.makedirs(os.path.join(OUT, folder), exist_ok=True)
        for name, colour in items:
            frame(os.path.join(OUT, folder, name), colour)


if __name__ == "__main__":
    main()
