#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the formats Main reads them in.

This file is where a reader sees what the binary resources hold; run it again after a change:
  /tables   the state machine (tables 0..5), read by Main.loadTables
  /en       the English texts, read by Main.readTextTable
  /outfits  the sprite pack, read by Main.readSpriteTable (blank one-colour placeholders)
  /audio    the sound pack, read by Main.loadAudio (one-note placeholder MIDI clips)
  /splash.png, /title.png  blank one-colour placeholders
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---- tables: byte count; per table byte columns, byte width per column, byte rows, values ----
# Actions: 1 resetGame 2 onMenuEnter 3 clearArena 4 playResultSound 5 leaveGame 6 onMenuReturn
# 7 startClassic 8 retry 9 addComputerPlayer 10 startRound 11 computeScore 12 commitScore
# 13 reviveRunner 14 cycleTitleMenu 15 cyclePlayerCount 16 confirmMenu 17 toggleSound 18 startSolo
# 19 joinPlayer 20 setCatchMode 21 setRaceMode.
# Conditions: 1 noLeader 2 allPlayersJoined 3 allDone 4 fewerThanThree 5 isFrozen.
# Events: 0..15 soft keys, 16 timeout, 17 any key, 18 game over, 19 player joined, 20 round over,
# 22..25 title menu items.

# Table 0, one row per state: auto action after the first paint, timeout ms, repaint every frame,
# event fired by FIRE (-1 none), 1 text box / 2 option list / 0 none, enter, per-frame, exit action.
STATES = {
    1: (0, 0, 1, 2, 0, 2, 14, 0),        # title menu
    2: (0, 1, 1, -1, 0, 1, 0, 6),        # back to the title
    3: (0, 5000, 1, 16, 1, 0, 0, 0),     # welcome
    4: (0, 2000, 1, -1, 1, 0, 0, 0),     # goodbye
    5: (0, 0, 1, 4, 1, 0, 0, 0),         # classic intro with the best score
    13: (0, 1, 1, -1, 0, 0, 0, 0),       # boot
    14: (0, 0, 1, 2, 1, 0, 0, 0),        # help
    15: (0, 2000, 1, -1, 0, 11, 0, 12),  # time is up
    16: (0, 0, 1, 2, 1, 0, 15, 0),       # how many players
    17: (0, 1500, 1, -1, 0, 10, 0, 0),   # classic: get ready
    18: (0, 0, 1, -1, 0, 0, 0, 0),       # classic play
    19: (0, 0, 1, 2, 1, 0, 0, 0),        # about
    20: (0, 0, 1, 9, 0, 0, 0, 0),        # classic paused
    21: (0, 500, 1, -1, 0, 7, 0, 0),     # classic start
    22: (4, 0, 1, 8, 0, 0, 0, 0),        # game over
    23: (0, 0, 1, -1, 1, 0, 0, 0),       # quit this game?
    24: (0, 0, 1, -1, 1, 0, 0, 0),       # exit the game?
    25: (0, 0, 1, -1, 1, 0, 0, 0),       # player n: press a key
    26: (0, 0, 1, 2, 1, 0, 0, 0),        # credits
    27: (0, 1000, 1, -1, 0, 0, 0, 0),    # join marker
    28: (0, 1000, 1, -1, 0, 0, 0, 0),    # get ready
    29: (0, 0, 1, -1, 0, 0, 0, 0),       # race / catch play
    30: (0, 1200, 1, -1, 0, 0, 0, 0),    # round ending
    31: (0, 0, 1, 9, 0, 0, 0, 0),        # race / catch paused
    32: (0, 0, 1, 6, 1, 0, 0, 0),        # the mode's rules
    33: (4, 4000, 1, 16, 0, 0, 0, 0),    # round results
    34: (0, 1500, 1, -1, 0, 10, 0, 0),   # mode banner
    35: (0, 1, 1, -1, 0, 3, 0, 0),       # between rounds
    36: (4, 0, 1, 8, 0, 0, 0, 0),        # match results
    38: (0, 2000, 1, -1, 0, 0, 0, 0),    # logo
}
TABLE0 = [STATES.get(s, (0, 0, 1, -1, 0, 0, 0, 0)) for s in range(39)]

# Table 1, one row per event 0..15: 0 left soft key, 1 right soft key, 2 list entry, 3 not shown.
EVENT_TYPES = {0: 0, 1: 1, 4: 0, 5: 0, 6: 1, 7: 0, 8: 0, 9: 0, 10: 1, 12: 1}
TABLE1 = [(EVENT_TYPES.get(e, 3),) for e in range(16)]

# Table 2, row r answers result 39+r: condition, result if true, if false, action if true, if false.
BACK, JOINED, FILL, LEADER, REVIVE = 39, 40, 41, 42, 43
TABLE2 = [
    (4, 18, 29, 0, 0),       # BACK: fewerThanThree ? classic play : race / catch play
    (2, FILL, 25, 0, 0),     # JOINED: allPlayersJoined ? FILL : next player
    (4, FILL, 34, 9, 0),     # FILL: fewerThanThree ? (addComputerPlayer, FILL) : mode banner
    (1, 35, 36, 0, 0),       # LEADER: noLeader ? next round : match results
    (3, 34, REVIVE, 0, 13),  # REVIVE: allDone ? mode banner : (reviveRunner, REVIVE)
]

# Table 3, transitions: state, event, result (0 none, -1 exit, 39+ table 2, else state), extra
# action, condition. The first match wins.
TABLE3 = [
    (13, 16, 38, 0, 0), (38, 16, 3, 0, 0), (3, 16, 1, 0, 0),
    (1, 2, 0, 16, 0), (1, 22, 21, 0, 0), (1, 23, 16, 21, 0), (1, 24, 16, 20, 0),
    (1, 25, 0, 17, 0), (1, 0, 14, 0, 0), (1, 1, 24, 0, 0),
    (24, 4, 4, 0, 0), (24, 6, 1, 0, 0), (4, 16, -1, 0, 0),
    (14, 1, 1, 0, 0), (14, 2, 19, 0, 0), (19, 6, 14, 0, 0), (19, 2, 26, 0, 0),
    (26, 6, 19, 0, 0), (26, 2, 1, 0, 0),
    (21, 16, 5, 0, 0), (5, 4, 17, 0, 0), (5, 6, 2, 0, 0), (17, 16, 18, 0, 0),
    (18, 7, 20, 0, 0), (18, 12, 23, 0, 0), (18, 18, 15, 0, 0),
    (20, 9, 18, 0, 0), (20, 10, 2, 5, 0),
    (23, 4, 2, 5, 0), (23, 6, BACK, 0, 0),
    (15, 16, 22, 0, 0), (22, 8, 21, 1, 0), (22, 1, 2, 0, 0),
    (2, 16, 1, 0, 0),
    (16, 2, 25, 0, 0), (16, 0, 32, 0, 0), (16, 6, 2, 0, 0), (32, 6, 16, 0, 0),
    (25, 17, 0, 19, 0), (25, 19, 27, 0, 0), (25, 5, FILL, 18, 0), (25, 12, 2, 0, 0),
    (27, 16, JOINED, 0, 0),
    (34, 16, 28, 0, 0), (28, 16, 29, 0, 0),
    (29, 7, 31, 0, 0), (29, 12, 23, 0, 0), (29, 20, 30, 0, 0),
    (31, 9, 29, 0, 0), (31, 10, 2, 5, 0),
    (30, 16, 33, 0, 0), (33, 16, LEADER, 0, 0), (35, 16, REVIVE, 0, 0),
    (36, 8, 35, 8, 0), (36, 1, 2, 0, 0),
]

TABLE4 = []  # not read

# Table 5, counter types: lifetime / 2 in ms, priority in the draw list.
TABLE5 = [(250, 5), (500, 3), (500, 8), (250, 5), (150, 5)]  # burst, footstep, points, hit, bump


def table(rows, widths):
    data = bytes([len(widths)]) + bytes(widths) + bytes([len(rows)])
    for row in rows:
        for value, width in zip(row, widths):
            data += (value & ((1 << 8 * width) - 1)).to_bytes(width, "big")
    return data


def tables():
    return bytes([6]) + table(TABLE0, [1, 2, 1, 1, 1, 1, 1, 1]) + table(TABLE1, [1]) \
        + table(TABLE2, [1, 1, 1, 1, 1]) + table(TABLE3, [1, 1, 1, 1, 1]) \
        + table(TABLE4, [1]) + table(TABLE5, [2, 1])


# ---- texts: u16 count; per entry u16 id, u16, u16 (ignored), writeUTF string ----
# '|' breaks a line, '\u00a7' starts a highlighted run.
TEXTS = {
    # drawScoreSummary labels the score with text 2 and the best score with text 0.
    0: "Best", 2: "Score", 6: "press a key of your own", 9: "How many players?",
    10: "New record!", 11: "Round over", 12: "We have a winner!", 13: "We have a loser!",
    14: "Game over", 15: "Time is up!", 16: "Race", 17: "Catch", 18: "Get ready!", 19: "Paused",
    24: "Sound off",
    25: "\u00a7Help|"
        "|\u00a7Classic|Hold 5 or Enter to walk; let go and your runner turns on the spot. "
        "Touch the target before the time bar runs out. Each target gives a life back and "
        "the next round is shorter. Walking off the arena drops you out for a second."
        "|\u00a7Race|Each player picks a key of their own. Push the others out of the arena: "
        "every push-out is a point, 4 points win the round, 2 rounds win the match."
        "|\u00a7Catch|A seeker chases the runners and hits the one it holds. Each hit costs "
        "a point of 10; bump into another runner to pass the seeker on. At 0 you lose the "
        "round, 2 lost rounds lose the match."
        "|\u00a7Keys|Left and right choose, Enter confirms, up and down scroll a page.",
    26: "Player 1", 27: "Player 2", 28: "Player 3",
    29: "Classic", 30: "Race", 31: "Catch", 32: "Sound on",
    34: "\u00a7About|A small arena game for up to three players on one phone.",
    35: "\u00a7Race|Push the other runners out of the arena. 4 push-outs win a round, "
        "2 rounds win the match.",
    36: "\u00a7Catch|Keep away from the seeker. Each hit costs a point; at 0 you lose the "
        "round, and 2 lost rounds lose the match.",
    41: "\u00a7Credits|Made by the developers.",
    42: "Best score: $|Reach the targets before the time runs out.",
    43: "Quit this game?", 45: "Exit the game?", 47: "Welcome!", 48: "Goodbye!",
    49: "Help", 50: "Exit", 53: "OK", 54: "Solo", 55: "Back", 56: "Pause", 57: "Retry",
    58: "Resume", 59: "Quit", 61: "Quit",
}


def texts():
    data = struct.pack(">H", len(TEXTS))
    for key in sorted(TEXTS):
        utf = TEXTS[key].encode("utf-8")
        data += struct.pack(">HHHH", key, 0, 0, len(utf)) + utf
    return data


# ---- images: plain one-colour PNGs ----
def png(width, height, rgb, outline=False):
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    rows = b""
    for y in range(height):
        rows += b"\0"
        for x in range(width):
            edge = x in (0, width - 1) or y in (0, height - 1)
            rows += bytes([r, g, b, 255 if edge or not outline else 0])

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")


CENTER, TOP_LEFT = 3, 0
PLAYER_COLORS = [0xFF3300, 0x6666FF, 0xFFFF00]
# id: (cell width, cell height, cells, colour, anchor); cell width 0 = one frame, the whole image,
# whose width and height stand in the next two places.
SPRITES = {
    0: (22, 22, 1, PLAYER_COLORS[0], CENTER), 1: (22, 22, 1, PLAYER_COLORS[1], CENTER),
    2: (22, 22, 1, PLAYER_COLORS[2], CENTER),          # runners (weight 2816: 11 pixels)
    3: (0, 180, 180, 0x226622, CENTER),                # arena, the edge square of Main.shape*
    4: (22, 22, 1, 0x113311, CENTER),                  # runner shadow
    5: (14, 14, 2, 0xFF8800, CENTER),                  # ambusher idle, engaged (weight 1792)
    6: (4, 4, 1, 0xAAAAAA, CENTER),                    # footstep
    7: (14, 14, 2, 0xAA0000, TOP_LEFT),                # life
    8: (20, 20, 3, 0xFFFF88, CENTER),                  # catch burst
    9: (64, 64, 1, 0x112244, TOP_LEFT),                # background tile
    10: (22, 22, 3, 0x888888, CENTER),                 # finished runner
    11: (10, 10, 2, 0xFFFFFF, CENTER),                 # join marker
    13: (0, 110, 12, 0xFFFFFF, 20),                    # time bar frame (outline)
    14: (18, 18, 1, 0xDDDDDD, CENTER),                 # seeker, free (weight 2304)
    15: (18, 18, 1, PLAYER_COLORS[0], CENTER), 16: (18, 18, 1, PLAYER_COLORS[1], CENTER),
    17: (18, 18, 1, PLAYER_COLORS[2], CENTER),         # seeker holding player 0..2
    18: (16, 16, 3, 0xFFFFFF, CENTER),                 # hit effect
    19: (0, 100, 40, 0x3366CC, CENTER),                # logo
    20: (8, 8, 8, 0xCC8800, TOP_LEFT),                 # panel border cells
    21: (22, 22, 1, PLAYER_COLORS[0], CENTER), 22: (22, 22, 1, PLAYER_COLORS[1], CENTER),
    23: (22, 22, 1, PLAYER_COLORS[2], CENTER),         # result icons
    24: (22, 22, 1, PLAYER_COLORS[0], CENTER), 25: (22, 22, 1, PLAYER_COLORS[1], CENTER),
    26: (22, 22, 1, PLAYER_COLORS[2], CENTER),         # highlighted and waiting player icons
    27: (12, 12, 1, 0x00CC00, CENTER),                 # round win mark
    28: (12, 12, 1, 0x000000, CENTER),                 # round loss mark
    29: (8, 8, 1, 0xFFD700, CENTER),                   # winner mark
    30: (8, 8, 1, 0x444444, CENTER),                   # loser mark
    31: (24, 24, 6, 0xFFFFFF, CENTER),                 # title menu icons
    33: (10, 10, 1, 0xFFFF00, CENTER),                 # selection arrow
    34: (24, 24, 1, 0x33AAFF, CENTER),                 # host figure
    35: (6, 6, 4, 0xFFFFFF, TOP_LEFT),                 # bubble corners
    36: (10, 10, 1, 0xFFFFFF, TOP_LEFT),               # bubble tail
    37: (10, 10, 1, 0xFFFF00, CENTER),                 # player count arrow
    38: (12, 12, 1, 0xFFFFFF, CENTER),                 # bump flash
    39: (8, 8, 1, 0x0099DD, CENTER),                   # more text below
}


def outfits():
    images, entries = b"", b""
    for index, (sid, (w, h, cells, colour, anchor)) in enumerate(sorted(SPRITES.items())):
        image = png(w * cells, h, colour) if w else png(h, cells, colour, outline=sid == 13)
        images += bytes([0]) + struct.pack(">H", len(image)) + image
        # id, anchor, frame duration, offset x, offset y, frame width, frame height, -, image, table
        entries += bytes([sid, anchor, 1, 0, 0, w, h if w else 0, 0, index]) + struct.pack(">H", 0)
    return bytes([len(SPRITES)]) + images + bytes([len(SPRITES)]) + entries


# ---- audio: u8 count; per id bool present, bool looping, byte -1, u16 length, MIDI, u8 flags ----
def midi(note):
    track = bytes([0, 0x90, note, 96, 96, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


SOUNDS = {2: 60, 3: 72, 4: 48, 6: 67, 7: 64, 8: 55, 9: 76, 10: 62, 11: 69, 13: 79, 15: 50, 16: 45}


def audio():
    data = bytes([17])
    for i in range(17):
        if i not in SOUNDS:
            data += bytes([0])
            continue
        clip = midi(SOUNDS[i])
        music = i == 2  # flag bit 0 is music, the rest are effects
        data += bytes([1, music, 0xFF]) + struct.pack(">H", len(clip)) + clip + bytes([music])
    return data


if __name__ == "__main__":
    files = {"tables": tables(), "en": texts(), "outfits": outfits(), "audio": audio(),
             "splash.png": png(120, 60, 0x3366CC), "title.png": png(150, 50, 0x3366CC)}
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
