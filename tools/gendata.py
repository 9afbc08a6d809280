#!/usr/bin/env python3
"""Writes the game's shipped resources into src/main/resources in the layouts their readers
expect (Game, MenuScreen, LoadingScene, MapData, GameState, SpriteManager). Art is blank placeholders,
sound the shortest valid MIDI file. Run from the project root: python3 tools/gendata.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


class W:
    def __init__(self):
        self.b = bytearray()

    def byte(self, *v):
        for x in v:
            self.b += struct.pack('>b', x)
        return self

    def short(self, *v):
        for x in v:
            self.b += struct.pack('>h', x)
        return self

    def int(self, *v):
        for x in v:
            self.b += struct.pack('>i', x)
        return self

    def bool(self, v):
        return self.byte(1 if v else 0)

    def utf(self, s):
        e = s.encode('utf-8')
        self.b += struct.pack('>H', len(e)) + e
        return self


def table(name, strings):
    body = W().byte(0, 0, 0, len(strings))
    for s in strings:
        body.utf(s)
    put('bin/' + name, bytes(W().short(4).int(len(body.b)).b + body.b))


def png(path, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    put(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def sprite(sid, w, h, actions, parts=(1,)):
    """One region of w x h centred on the anchor; action n plays parts[n] frames (the last for the rest)."""
    d = W().int(0x53505258).byte(0).int(1).int(0, 0, w, h)
    d.int(1).int(1, 0).int(0, -w // 2, -h // 2, 0)
    d.int(actions)
    for n in range(actions):
        count = parts[min(n, len(parts) - 1)]
        d.int(count, 0).int(*([0] * count))
    put('sprite/%d.sprite' % sid, bytes(d.b))


# ---------------------------------------------------------------- text tables
GENERALS = ['劉備', '關羽', '張飛']
MONSTERS = ['山賊', '野狼', '黃巾頭目']
SKILLS = [('藥效', '物品的效果'), ('攻擊', '普通攻擊'), ('撲咬', '野獸的攻擊'), ('火球', '以火焰攻擊一名敵人'),
          ('回春', '回復一名隊友的生命'), ('雷擊', '以雷電攻擊全部敵人'), ('妖術', '敵人的法術攻擊')]


def items():
    """(category, slot/element, rarity, atk, def, hp, mp, speed, luck, magic, price, dodge, name, text).
    The shop tables in GameConstants.spawnTable fix which id holds which category."""
    rows = []
    kinds = [(range(0, 11), 0, '劍'), (range(11, 20), 2, '矛'), (range(20, 30), 1, '刀'), (range(30, 34), 3, '布甲'),
             (range(34, 42), 4, '鐵甲'), (range(42, 46), 5, '布靴'), (range(46, 53), 6, '戰靴'),
             (range(53, 64), 7, '玉佩'), (range(64, 72), 8, '藥'), (range(72, 80), 9, '仙丹'), (range(80, 81), 10, '還魂丹'),
             (range(81, 86), 11, '魂石')]
    for ids, cat, base in kinds:
        for n, i in enumerate(ids):
            lv = n + 1
            r = [cat, 0, n % 4, 0, 0, 0, 0, 0, 0, 0, 10 * lv, 0]
            if cat <= 2:
                r[3] = 8 + 4 * lv
            elif cat <= 4:
                r[4], r[5] = 4 + 2 * lv, 10 * lv
            elif cat <= 6:
                r[7], r[4] = 3 + lv, lv
            elif cat == 7:  # charm: element, mp, magic attack/defence, accuracy, critical
                r[1], r[6], r[7], r[8], r[9], r[11] = n % 5 + 1, 30, 5, 40, 10, 10
            elif cat == 8:
                r[5], r[6] = 50 * lv, 20
            elif cat == 9:
                r[3] = 2 * lv
            elif cat == 10:
                r[5] = 60
            else:
                r[1] = n + 1
            rows.append(r + [base + str(lv), {0: '近身武器', 1: '近身武器', 2: '長柄武器', 3: '輕便護甲', 4: '厚重護甲',
                                             5: '輕便靴子', 6: '堅固靴子', 7: '帶五行屬性的飾品', 8: '恢復生命與法力',
                                             9: '永久提升力量', 10: '復活倒下的隊友', 11: '修煉技能的觸媒'}[cat]])
    return rows


ITEMS = items()

table('generalName', GENERALS)
table('monsterName', MONSTERS)
table('skillName', [s[0] for s in SKILLS])
table('skillDiscription', [s[1] for s in SKILLS])
table('equipmentName', [r[12] for r in ITEMS])
table('equipmentDiscription', [r[13] for r in ITEMS])
table('tip', ['逃跑失敗', '法力不足', '無需使用', '戰鬥勝利', '全軍覆沒', '等級提升', '正在存檔', '存檔完成', '請選擇隊友',
              '此物品不能使用', '金錢不足', '確定交易嗎', '劇終', '修煉中', '技能已達上限', '魂石不足', '技能進化', '技能等級提升'])
table('systemMenu', ['存檔', '讀檔', '音樂', '說明', '返回標題'])
table('music', ['開', '關'])
table('about', ['三國英雄傳', '版本一點零', '感謝遊玩'])
HELP = []
for title in ['操作', '地圖', '戰鬥', '物品', '法術', '存檔']:
    HELP += [title, '方向鍵移動', '確定鍵對話', '返回鍵開啟選單', '按零鍵翻頁']
table('help', HELP)
table('over', ['劇終', '製作', '開發組', '感謝遊玩'])
TASK = []
for state in range(20):
    TASK += ['第%d章' % state, '與村民交談', '探索四周']
table('task', TASK)

# ---------------------------------------------------------------- equipment.bin, skill.bin
eq = W().short(len(ITEMS), 0)
for r in ITEMS:
    eq.short(0).byte(*r[0:3]).short(*r[3:12])
put('bin/equipment.bin', bytes(eq.b))

# (element, targetSide, selectMode, image, sprite, damageType, weight, actionCode, maxHits, icon,
#  hitInterval, spawnCount, mpCost, materialCount, poses)
SKILL_ROWS = [(0, 1, 0, 30, 30, 2, 0, 0, 1, 0, 1, 0, 0, 1, (4, 4, 4)),
              (0, 0, 0, 30, 30, 0, 0, 1, 1, 0, 1, 0, 0, 1, (4, 4, 4)),
              (0, 0, 0, 30, 30, 0, 0, 1, 1, 0, 1, 0, 0, 1, (4, 4, 4)),
              (2, 0, 0, 30, 30, 1, 30, 0, 1, 2, 1, 1, 5, 1, (4, 4, 4)),
              (1, 1, 0, 30, 30, 2, 40, 0, 1, 1, 1, 0, 5, 1, (4, 4, 4)),
              (4, 0, 1, 30, 30, 3, 20, 2, 2, 4, 1, 4, 8, 1, (4, 4, 4)),
              (3, 0, 0, 30, 30, 3, 10, 1, 1, 3, 1, 5, 3, 1, (4, 4, 4))]
sk = W().short(len(SKILL_ROWS), 23)
for (el, side, sel, img, spr, dmg, wt, act, hits, icon, iv, flash, mp, mat, poses) in SKILL_ROWS:
    sk.short(0).byte(el, side, sel).short(img, spr).byte(dmg).short(wt).byte(act, hits).short(icon)
    sk.byte(iv, flash, mp, mat, *poses)
put('bin/skill.bin', bytes(sk.b))

# ---------------------------------------------------------------- general.bin, monster.bin
gen = W().short(3, 0)
for k in range(3):
    gen.short(0).short(k, k, k, k, k).byte(1).int(0)
    gen.short(120 + 20 * k, 20 + 4 * k, 10 + 2 * k, 10, k, 10, 1)  # hp, atk, def, battle image, head, battle sprite, attack skill
    gen.byte(k, 3 + k // 2, 5 + k // 2, 7)  # weapon, armour, boots, charm kinds
    gen.short((0, 20, 11)[k], (30, 30, 34)[k], (42, 42, 46)[k], 53)  # default pieces
    gen.short(-1, -1, -1, -1)  # first pieces: the defaults
    gen.byte(k)
    for row in [(3, 2, 1), (4, 2, 1), (5, 3, 1), (3, 50, 1), (4, 50, 1), (5, 50, 1)]:
        gen.short(*row)
put('bin/general.bin', bytes(gen.b))

mon = W().short(3, 62)
# image, sprite, attack skill, element, level, hp, mp, atk, def, agi, str, int, vit, exp, gold, skills, drops
for (el, lv, hp, mp, atk, dfn, agi, ex, gold, skills, drops) in [
        (2, 1, 40, 20, 22, 4, 6, 30, 20, [(6, 30, 1), (6, 0, 1), (6, 0, 1)], [(64, 50), (83, 50), (0, 0)]),
        (3, 2, 60, 20, 26, 6, 12, 45, 30, [(6, 40, 1), (6, 0, 1), (6, 0, 1)], [(64, 30), (72, 20), (0, 0)]),
        (4, 3, 150, 40, 30, 8, 8, 120, 100, [(6, 50, 1), (6, 0, 1), (6, 0, 1)], [(80, 100), (8, 100), (0, 0)])]:
    mon.short(0, 20, 20, 2).byte(el, lv).int(hp).short(mp, atk, dfn, agi, 5, 30, 5, ex, gold)
    for s in skills:
        mon.short(*s)
    for d in drops:
        mon.short(*d)
put('bin/monster.bin', bytes(mon.b))

# ---------------------------------------------------------------- NPCs, maps
# id: (direction, tier, image, sprite, row, flip, alert, zoneW, zoneH, behaviour, encounters)
NPCS = {0: (2, 0, 1, 1, 0, 0, 0, 0, 0, 0, (-1, -1, -1)),
        1: (2, 1, 1, 1, 0, 0, 1, 0, 0, 0, (-1, -1, -1)),
        2: (2, 1, 1, 1, 0, 0, 0, 0, 0, 0, (-1, -1, -1)),
        3: (3, 1, 1, 1, 0, 1, 0, 0, 0, 0, (-1, -1, -1)),
        4: (2, 1, 1, 1, 0, 0, 0, 0, 0, 0, (-1, -1, -1)),
        5: (1, 1, 1, 1, 3, 0, 0, 6, 4, 1, (0, 1, -1)),
        6: (3, 1, 1, 1, 3, 1, 0, 6, 4, 1, (1, -1, -1)),
        7: (0, 0, 1, 1, 1, 0, 0, 0, 0, 0, (-1, -1, -1)),
        8: (2, 1, 1, 1, 0, 0, 0, 0, 0, 0, (-1, -1, -1))}
ev = W().short(len(NPCS), 20)
for i in range(len(NPCS)):
    d, tier, img, spr, row, flip, alert, zw, zh, beh, enc = NPCS[i]
    ev.short(0).byte(d, tier).short(img, spr).byte(row, flip, alert, zw, zh, beh).short(*enc)
put('bin/eventNPC.bin', bytes(ev.b))


def game_map(mid, rows, cols, inner_walls, npcs):
    walls = [(r, c) for r in range(rows) for c in range(cols) if r in (0, rows - 1) or c in (0, cols - 1)] + inner_walls
    m = W().byte(0, 0).short(0)
    m.short(2, 0, 1)  # tile images: /mapImg/0 (composed), /mapImg/1 (animation)
    m.short(4)
    for rect in [(0, 0, 0, 16, 16), (0, 16, 0, 16, 16), (1, 0, 0, 16, 16), (1, 16, 0, 16, 16)]:
        m.byte(5).short(*rect)
    m.short(1).short(2).short(3, 2, 0, 0).short(3, 3, 0, 0)  # one animation of two frames
    m.byte(rows, cols)
    for r in range(rows):
        for c in range(cols):
            m.b.append(1 if (r, c) in walls else 0)
    m.byte(1).byte(1).short(1).short(0).byte(3, cols - 4)  # layer 1: the animated tile
    put('map/%d.ff' % mid, bytes(m.b))
    n = W().short(len(walls))
    for r, c in walls:
        n.byte(r, c)
    n.short(len(npcs))
    for i, (r, c) in npcs.items():
        n.short(i).byte(r, c)
    put('map/%d.npc' % mid, bytes(n.b))


game_map(1, 24, 20, [(8, c) for c in range(3, 8)], {0: (2, 2), 1: (4, 10), 2: (6, 4), 3: (6, 16), 4: (10, 10),
                                                     5: (16, 6), 6: (16, 14), 7: (20, 10)})
game_map(2, 20, 15, [], {8: (4, 7)})

# ---------------------------------------------------------------- scripts and dialogue
SIZES = [15, 16, 7, 9, 7, 7, 7, 7, 9, 12, 10, 9, 17, 6, 12, 10, 5, 5, 11, 14, 6, 17, 13, 6]


def rec(eid, lo=0, hi=99, join=False):
    return W().short(eid).bool(join).byte(lo, hi)


def e_move(who, npc, d, tiles, **k): return rec(0, **k).byte(npc).short(who).byte(d, tiles, -1).short(-1).byte(-1, 0)
def e_place(who, npc, tile, **k): return rec(1, **k).byte(npc).short(who, tile).byte(-1).short(-1).byte(-1, 0).bool(True)
def e_show(member, **k): return rec(2, **k).short(member)
def e_hide(who, npc, spawn=False, **k): return rec(3, **k).byte(npc).short(who).bool(spawn)
def e_join(member, **k): return rec(4, **k).short(member)
def e_text(eid, block, **k): return rec(eid, **k).short(block)
def e_pan(d, step, frames, **k): return rec(8, **k).byte(d, step).short(frames)
def e_battle(ids, **k): return rec(9, **k).byte(len([i for i in ids if i >= 0])).short(*ids)
def e_map(mid, tile, d, **k): return rec(10, **k).short(mid, tile).byte(d)
def e_flash(shake, style, frames, **k): return rec(11, **k).bool(shake).byte(style).short(frames)
def e_sprite(eid, x, y, loops, **k): return rec(eid, **k).short(x, y, 40, 40).byte(0).short(loops).byte(0)
def e_shop(goods, **k): return rec(13, **k).byte(goods)
def e_item(item, n, **k): return rec(14, **k).byte(1).short(item).int(n)
def e_money(n, **k): return rec(15, **k).byte(1).int(n)
def e_anim(who, npc, anim, loops, **k): return rec(18, **k).byte(npc).short(who).byte(anim + 1).short(loops)
def e_stat(member, stat, n, **k): return rec(19, **k).byte(1 if n >= 0 else 0).short(member, stat).int(abs(n))
def e_spawn(on, **k): return rec(20, **k).bool(on)
def e_encounters(npc, ids, **k): return rec(22, **k).short(npc, *ids)
def e_state(s, **k): return rec(23, **k).byte(s)
def e_simple(eid, **k): return rec(eid, **k)


# tier: {chapter: (events, dialogue blocks {kind: [[speaker, text], ...]})}
SCRIPTS = {
    0: {0: ([e_text(5, 1), e_text(6, 0), e_simple(16), e_state(1)],
            {1: [['劉備', '天下大亂，我等當起兵救民。'], ['關羽', '願隨兄長左右。']],
             0: [['黃巾作亂，百姓流離。'], ['桃園之中，三人結義。']]}),
        7: ([e_text(7, 34, hi=1), e_text(5, 5, lo=2, hi=2), e_state(9, lo=2, hi=2), e_text(6, 6, lo=9, hi=9),
             e_state(19, lo=9, hi=9), e_text(6, 33, lo=19, hi=19), e_state(3, lo=19, hi=19), e_hide(7, 1, lo=3, hi=3)],
            {5: [['諸葛亮', '將軍請留步，且聽我一言。']], 6: [['三顧茅廬。']], 33: [['赤壁之戰。']], 34: [['先去村中走走吧']]})},
    1: {1: ([e_text(5, 2, lo=1, hi=1), e_move(1, 1, 1, 1, lo=1, hi=1), e_place(1, 1, 90, lo=1, hi=1),
             e_show(1, lo=1, hi=1), e_join(1, lo=1, hi=1), e_hide(1, 0, lo=1, hi=1), e_text(7, 3, lo=1, hi=1),
             e_text(6, 4, lo=1, hi=1), e_pan(1, 4, 10, lo=1, hi=1), e_pan(3, 4, 10, lo=1, hi=1),
             e_flash(True, 2, 10, lo=1, hi=1), e_sprite(12, 9, 5, 3, lo=1, hi=1), e_sprite(21, 2, 2, 3, lo=1, hi=1, join=True),
             e_anim(1, 1, 0, 2, lo=1, hi=1), e_item(64, 3, lo=1, hi=1), e_item(72, 1, lo=1, hi=1),
             e_item(80, 1, lo=1, hi=1), e_item(82, 3, lo=1, hi=1), e_item(1, 1, lo=1, hi=1), e_money(500, lo=1, hi=1),
             e_simple(16, lo=1, hi=1), e_stat(0, 4, 5, lo=1, hi=1),
             e_stat(1, 2, -20, lo=1, hi=1), e_stat(1, 3, -10, lo=1, hi=1), e_stat(1, 0, 1, lo=1, hi=1), e_spawn(True, lo=1, hi=1),
             e_encounters(6, (1, 0, -1), lo=1, hi=1), e_state(2, lo=1, hi=1), e_text(7, 7, lo=2, hi=99)],
            {2: [['關羽', '兄長，我來助你一臂之力。']], 3: [['關羽加入了隊伍']], 4: [['新的旅程開始了。']],
             7: [['前路多艱，務必小心。']]}),
        2: ([e_shop(0)], {}),
        3: ([e_text(5, 8), e_battle((2, -1, -1)), e_text(7, 9), e_hide(3, 1)],
            {8: [['張飛', '來者何人，吃我一矛！']], 9: [['擊敗了黃巾頭目']]}),
        4: ([e_text(7, 10), e_map(2, 127, 0), e_text(7, 11)],
            {10: [['前往城外']], 11: [['來到了城外']]}),
        8: ([e_text(5, 12), e_simple(17)], {12: [['劉備', '天下終歸太平。']]})},
}
for tier, chapters in SCRIPTS.items():
    ids = sorted(chapters)
    datas = []
    for c in ids:
        d = bytearray()
        for r in chapters[c][0]:
            eid = struct.unpack('>h', bytes(r.b[:2]))[0]
            assert len(r.b) == SIZES[eid], (tier, c, eid, len(r.b))
            d += r.b
        datas.append(bytes(d))
    f = W().short(len(ids))
    before = 0
    for n, c in enumerate(ids):
        f.short(c).int(len(datas[n])).int((len(ids) - n - 1) * 10 + before)
        before += len(datas[n])
    put('bin/event%d.bin' % tier, bytes(f.b) + b''.join(datas))
    dialog, ends = bytearray(), []
    for c in range(max(ids) + 1):
        blocks = chapters[c][1] if c in chapters else {}
        d = W().byte(len(blocks))
        for kind, entries in blocks.items():
            d.byte(kind, len(entries))
            for lines in entries:
                d.byte(len(lines))
                for s in lines:
                    d.utf(s)
        dialog += d.b
        ends.append(len(dialog))
    put('bin/dialog%d.bin' % tier, bytes(W().short(4 * len(ends)).int(*ends).b) + bytes(dialog))

# ---------------------------------------------------------------- images, sprites, sound
GREY, DARK, LIGHT = (128, 128, 128), (40, 40, 40), (200, 200, 200)
for i, (w, h) in {0: (58, 12), 1: (65, 75), 2: (84, 14), 3: (24, 12), 4: (26, 104), 5: (14, 7), 6: (34, 16), 7: (10, 6),
                  8: (36, 38), 9: (242, 10), 10: (48, 52), 11: (16, 12), 12: (10, 7), 13: (30, 65), 14: (71, 13),
                  15: (9, 9), 16: (60, 8), 17: (12, 12), 18: (156, 13), 19: (60, 8), 20: (77, 13), 21: (9, 11),
                  22: (3, 5)}.items():
    png('normalUI/%d.png' % i, w, h, LIGHT)
for i, (w, h) in {0: (240, 320), 1: (240, 320), 2: (120, 17), 3: (94, 30), 4: (96, 108), 10: (27, 15), 11: (21, 22),
                  12: (21, 22), 15: (100, 60)}.items():
    png('startUI/%d.png' % i, w, h, DARK if w == 240 else LIGHT)
png('logo/0.png', 120, 60, GREY)
png('worldUI/0.png', 175, 26, LIGHT)
for i, (w, h) in enumerate([(55, 52), (116, 29), (28, 28), (24, 10), (80, 10), (80, 10), (80, 10), (80, 10)]):
    png('battel/%d.png' % i, w, h, LIGHT)
for i in range(3):
    png('battelBg/%d.png' % i, 240, 219, (60, 90, 60))
    png('CG/%d.png' % i, 240, 160, GREY)
for i in list(range(4)) + [100]:
    png('head/%d.png' % i, 48, 48, GREY)
png('mapImg/0.png', 32, 16, (90, 140, 90))
png('mapImg/1.png', 32, 16, (80, 80, 160))
for sid, (w, h, actions, color) in {0: (16, 16, 6, (40, 60, 200)), 1: (16, 16, 6, (200, 60, 40)),
                                    10: (32, 32, 8, (40, 60, 200)), 20: (32, 32, 8, (200, 60, 40)),
                                    30: (32, 32, 1, (240, 200, 40)), 40: (16, 16, 1, (240, 240, 240)),
                                    301: (32, 32, 1, DARK), 399: (8, 8, 4, (255, 255, 0))}.items():
    png('sprite/%d.png' % sid, w, h, color)
    sprite(sid, w, h, actions)
for sid in range(392, 399):
    png('sprite/%d.png' % sid, 16, 16, LIGHT)
    sprite(sid, 16, 16, 2, (8, 1))
for track in (0, 3, 6, 7, 8, 9, 10, 11):
    put('sound/%d.mid' % track, b'MThd\0\0\0\6\0\0\0\1\0\x60' + b'MTrk\0\0\0\4\0\xff\x2f\0')
