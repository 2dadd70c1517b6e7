#!/usr/bin/env python3
"""Makes the bundled assets that the puzzle board and the tutorial read (plain placeholders by the art rule):

- assets/pattern/config/config-N-S.json: the cut layout that PuzzleView reads with Gson into PatternBean, for an
  n x n grid (N = n * n pieces) on an S x S picture (largeSourceRect; width and height say the same). Pieces are
  square cells in row-major order (index = yIndex * n + xIndex, as PieceGroupFinder and GridSplitter count):
  sourceSizeList[i] is the cell's rect on the picture, and pieceCutItemList[i] puts the cell's centre
  (xCenter, yCenter, in the piece's own pixels) where its four quarter parts lt, rt, lb and rb meet; each part
  names a rect of the split and mask sheets below.
- assets/pattern/split/split-N-S.json: a PNG, although named .json. The split sheet: its parts are drawn first into
  each empty piece bitmap, and the picture is then drawn in with SRC_IN, so its alpha is the piece's shape. One
  opaque cell, so each piece is its whole square.
- assets/pattern/mask/mask-N-S.json: a PNG, although named .json. The mask sheet: its parts are drawn over each cut
  piece with normal blending. One cell, clear inside a thin dark edge, so each piece shows its outline.
- assets/guide.webp: the tutorial's practice picture, decoded plain (BitmapFactory.decodeStream) by GuideActivity,
  PlayDoneActivity and PlayDoneDialog: a gradient, hue across and lightness down, so each piece shows where it goes.

usage: make-patterns.py   (rewrites every file above)
"""
import json
import os
import subprocess

TOP = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
ASSETS = os.path.join(TOP, "src", "main", "assets")
CONVERT = "/usr/bin/convert"
# (pieces, picture size): every grid at 1920, and 36 and 64 also at 960 (ImageUtils.getPatternFilePaths)
SETS = [(n * n, 1920) for n in (2, 3, 4, 6, 8, 10, 12, 15, 20)] + [(36, 960), (64, 960)]
PARTS = ("lt", "rt", "lb", "rb")


def pattern(count, size):
    side = int(count ** 0.5)
    cell = size // side
    half = cell // 2
    parts = [{"name": name, "x": half * (i % 2), "y": half * (i // 2), "w": half, "h": half}
             for i, name in enumerate(PARTS)]
    return {"width": size, "height": size, "largeSourceRect": {"w": size, "h": size},
            "splitComponentRectList": parts, "maskComponentRectList": parts,
            "pieceCutItemList": [dict(xCenter=half, yCenter=half, **{name: name for name in PARTS})] * count,
            "sourceSizeList": [{"x": cell * (i % side), "y": cell * (i // side), "h": cell, "w": cell,
                                "xIndex": i % side, "yIndex": i // side} for i in range(count)]}, cell


def write(folder, name, *convert_args):
    os.makedirs(os.path.join(ASSETS, "pattern", folder), exist_ok=True)
    subprocess.run([CONVERT, *convert_args, "-strip", "png32:" + os.path.join(ASSETS, "pattern", folder, name)],
                   check=True)


def main():
    for count, size in SETS:
        name = "%s-%d-%d.json" % ("%s", count, size)
        bean, cell = pattern(count, size)
        os.makedirs(os.path.join(ASSETS, "pattern", "config"), exist_ok=True)
        with open(os.path.join(ASSETS, "pattern", "config", name % "config"), "w", encoding="utf-8") as f:
            f.write(json.dumps(bean, separators=(",", ":")))
        write("split", name % "split", "-size", "%dx%d" % (cell, cell), "xc:white")
        edge = size // 960
        write("mask", name % "mask", "-size", "%dx%d" % (cell - 2 * edge, cell - 2 * edge), "xc:none",
              "-bordercolor", "#00000060", "-compose", "Copy", "-border", str(edge))
    subprocess.run([CONVERT, "-size", "960x960", "gradient:gray80-black", "-rotate", "-90", "(", "-size", "960x960", "xc:gray75",
                    ")", "(", "-size", "960x960", "gradient:gray80-gray30", ")", "-set", "colorspace", "HSL",
                    "-combine", "-colorspace", "sRGB", "-strip", "-quality", "90",
                    "webp:" + os.path.join(ASSETS, "guide.webp")], check=True)


if __name__ == "__main__":
    main()
