/*
 * Decodes a packed sprite description of cells, frames built from parts, animation sequences and
 * state tables, and draws frames from images kept in a static cache shared by every instance. The
 * constructor turns a resource id into a set index and can decode the matching image resource into
 * the cache before parsing the description. Drawing runs drawSequenceFrame to drawSequence to
 * drawFrame to drawCell, and nested frame parts recurse back into drawSequence. Flip and alignment
 * bits are XORed down the chain. Each drawn cell is mapped through stateTable[currentState] to an
 * image in imageCache[setIndex][variant].
 */
package unnamed;

import cs.game.GameMidlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵集合类 - 用于加载和管理游戏中的精灵图像
 *
 * 该类负责:
 * 1. 加载精灵图像数据
 * 2. 管理精灵帧序列和动画
 * 3. 提供图像绘制功能
 * 4. 处理图像缓存和内存管理
 */
public final class SpriteSet {
    // 精灵单元数据
    public short cellCount;        // 精灵单元数量
    public short[] cellIds; // 精灵单元ID数组
    public short[] cellAttr; // 精灵单元属性数组
    public short[] cellWidth;  // 精灵单元宽度数组
    public short[] cellHeight; // 精灵单元高度数组

    // 精灵帧数据
    public short frameCount; // 帧数量
    /**
     * Filled only when header bit 128 is set; otherwise every frame width stays 0, and so do the
     * heights.
     */
    public short[] frameWidth; // 帧宽度数组
    public short[] frameHeight; // 帧高度数组
    /**
     * Distance from a frame's top-left corner to its origin; drawFrame subtracts it so callers can
     * position a frame by its origin.
     */
    public short[] frameOffsetX; // 帧X偏移数组
    public short[] frameOffsetY; // 帧Y偏移数组

    // 部件数据
    public short[] partCount; // 每帧部件数量
    public short[][] partIds; // 部件ID数组
    public short[][] partX; // 部件X坐标数组
    public short[][] partY; // 部件Y坐标数组
    /**
     * Bit 4 marks a part whose id is a frame index drawn as a nested frame rather than a cell
     * index; the whole byte is XORed into the draw flags for that part.
     */
    public byte[][] partFlags; // 部件标志位

    // 锚点数据
    public short[][] anchorX; // 锚点X坐标数组
    /**
     * Together with anchorX, holds per frame the origin-relative positions of parts whose id
     * equals the anchor cell id; a frame's entry stays null when it has no such part.
     */
    public short[][] anchorY; // 锚点Y坐标数组

    // 动画序列数据
    public short sequenceCount; // 序列数量
    public short[] sequenceLengths; // 序列长度
    public short[][] sequenceFrames; // 序列帧ID
    /**
     * After readData these hold, for entries after the first, the change from the previous entry's
     * stored offset rather than an absolute offset.
     */
    public short[][] sequenceOffsetX; // 序列帧X偏移
    public short[][] sequenceOffsetY; // 序列帧Y偏移
    /**
     * One unsigned byte per entry; a stored 255 is loaded as 0.
     */
    public short[][] sequenceDelays; // 序列帧延迟
    public byte[][] sequenceFlags; // 序列帧标志位

    // 状态数据
    public short stateCount; // 状态数量
    /**
     * Row 0 is the identity mapping; rows 1 to stateCount remap each cell index to an image index
     * within the chosen variant.
     */
    public short[][] stateTable; // 状态表

    // 当前状态
    public short currentState = 0; // 当前状态索引

    // 图像缓存相关
    public int setIndex; // 当前精灵集索引
    /**
     * Selects which colour variant array of imageCache[setIndex] drawCell reads from; it must name
     * a variant that has been loaded.
     */
    public byte variant = 0; // 变体

    // 静态图像缓存 - 47个精灵集，每个集可以有多个变体，每个变体下有多个图像
    public static Image[][][] imageCache = new Image[47][][];

    static {
        // 未使用的数据表
        int[] cellSizeData = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 3, 3, 4, 1, 1, 4, 4, 1, 4, 7,
                7, 7, 7, 7, 7, 7, 7, 7, 7, 1, 4, 3, 3,
                3, 1, 4, 1, 1};
    }

    /**
     * 构造函数 - 创建精灵集并自动加载第一个变体的图像
     *
     * @param cachedId 精灵资源ID，精灵集索引 = (cachedId - 7000) / 2
     */

    public SpriteSet(int cachedId) {
        this(cachedId, true); // 默认立即加载
    }

    /**
     * 构造函数 - 创建精灵集对象，可选择是否立即加载
     *
     * @param cachedId 精灵资源ID，精灵集索引 = (cachedId - 7000) / 2
     * @param shouldLoad 是否立即加载第一个变体的图像
     */
    public SpriteSet(int cachedId, boolean shouldLoad) {
        loadSet(cachedId, shouldLoad);
    }

    /**
     * 加载精灵集
     *
     * @param cachedId 精灵资源ID
     * @param shouldLoad 是否立即加载图像
     */
    private void loadSet(int cachedId, boolean shouldLoad) {
        // Any failure while loading images or parsing is swallowed, which can leave the arrays
        // null so later getters or draws throw.
        try {
            // 设置当前精灵集索引 ((cachedId - 7000) / 2)
            setIndex = (cachedId - 7000) / 2;

            // 如果图像缓存为空且需要立即加载，则加载图像
            if (imageCache[setIndex] == null && shouldLoad) {
                // Images come from the resource right after the description: cachedId 7004 gives
                // setIndex 2 and loads variant 0 from resource 7005, only if that set has no cache
                // entry yet.
                loadImages(cachedId + 1, 0, setIndex);
            }

            // 读取精灵数据
            readData(GameMidlet.readResource(cachedId), 0);
        } catch (Exception e) {
            // 加载失败时忽略
        }
    }

    /**
     * 加载指定变体的图像
     *
     * @param variantIndex 要加载的变体索引
     */
    public final void loadFrame(int variantIndex) {
        // Rebuilds the image resource id from setIndex, so set 2 reads resource 7005 and decodes
        // just the requested variant.
        loadImages(7000 + 2 * setIndex + 1, variantIndex, setIndex);
    }

    /**
     * 加载整个精灵集的图像
     */
    public final void loadAll() {
        // Passing -1 makes loadImages build every variant listed in the resource header.
        loadImages(7000 + 2 * setIndex + 1, -1, setIndex);
    }

    /**
     * 从字节数组中读取精灵集数据
     *
     * @param buffer  包含精灵数据的字节数组
     * @param offset 数据起始偏移
     */
    public final void readData(byte[] buffer, int offset) {
        // The description is read strictly in order with no length fields, so each optional or
        // variable-width field must be consumed exactly as the header flags say or every later
        // read shifts.
        int pos = offset;

        // 读取标志位
        short flags = readUShort(buffer, pos);
        // Flag bits choose two-byte over one-byte fields: 1 cell ids, 2 cell attributes, 4 cell
        // count together with cell-type part ids and state entries, 8 frame count together with
        // nested-frame part ids and sequence frame ids, 16 sequence count, 256 and 512 cell size,
        // 1024 and 2048 frame size, 4096 and 8192 frame offsets, 16384 and 32768 part coordinates;
        // 128, 64 and 32 mark frame sizes, flag bytes and sequence offsets as present.
        pos += 2;

        // 读取精灵单元数量
        if ((flags & 4) == 0) {
            // 1字节数据
            cellCount = readUByte(buffer, pos);
            pos += 1;
        } else {
            // 2字节数据
            cellCount = readUShort(buffer, pos);
            pos += 2;
        }

        // 初始化精灵单元数组
        cellIds = new short[cellCount];
        cellAttr = new short[cellCount];
        cellWidth = new short[cellCount];
        cellHeight = new short[cellCount];

        // 读取每个精灵单元的数据
        for (int i = 0; i < cellCount; i++) {
            // 读取精灵单元ID
            if ((flags & 1) == 0) {
                // 1字节ID
                cellIds[i] = readUByte(buffer, pos);
                pos += 1;
            } else {
                // 2字节ID
                cellIds[i] = readUShort(buffer, pos);
                pos += 2;
            }

            // 读取精灵单元属性
            if ((flags & 2) == 0) {
                // 1字节属性
                cellAttr[i] = readUByte(buffer, pos);
                pos += 1;
            } else {
                // 2字节属性
                cellAttr[i] = readUShort(buffer, pos);
                pos += 2;
            }

            // 读取精灵单元宽度
            if ((flags & 256) == 0) {
                // 1字节宽度
                cellWidth[i] = readUByte(buffer, pos);
                pos += 1;
            } else {
                // 2字节宽度
                cellWidth[i] = readUShort(buffer, pos);
                pos += 2;
            }

            // 读取精灵单元高度
            if ((flags & 512) == 0) {
                // 1字节高度
                cellHeight[i] = readUByte(buffer, pos);
                pos += 1;
            } else {
                // 2字节高度
                cellHeight[i] = readUShort(buffer, pos);
                pos += 2;
            }
        }

        // 读取帧数量
        if ((flags & 8) == 0) {
            // 1字节帧数量
            frameCount = readUByte(buffer, pos);
            pos += 1;
        } else {
            // 2字节帧数量
            frameCount = readUShort(buffer, pos);
            pos += 2;
        }

        // 初始化帧数据数组
        frameWidth = new short[frameCount];
        frameHeight = new short[frameCount];
        frameOffsetX = new short[frameCount];
        frameOffsetY = new short[frameCount];
        partCount = new short[frameCount];
        partIds = new short[frameCount][];
        partX = new short[frameCount][];
        partY = new short[frameCount][];
        partFlags = new byte[frameCount][];
        anchorX = new short[frameCount][];
        anchorY = new short[frameCount][];

        // 确定锚点部件ID (当精灵单元为1x1时使用)
        int anchorCellId = -1;
        // Cell 0 is read unconditionally here, so a description with no cells ends in
        // ArrayIndexOutOfBoundsException; when cell 0 is 1 by 1, id 0 becomes the anchor id.
        if (cellWidth[0] == 1 && cellHeight[0] == 1) {
            anchorCellId = 0;
        }

        // 读取每帧数据
        for (int i = 0; i < frameCount; i++) {
            // 读取帧尺寸 (如果标志指示有)
            if ((flags & 128) != 0) {
                // The width-size bits 1024 and 2048 are consulted only when bit 128 says frame
                // sizes are stored at all.
                if ((flags & 1024) == 0) {
                    // 1字节宽度
                    frameWidth[i] = readUByte(buffer, pos);
                    pos += 1;
                } else {
                    // 2字节宽度
                    frameWidth[i] = readUShort(buffer, pos);
                    pos += 2;
                }

                if ((flags & 2048) == 0) {
                    // 1字节高度
                    frameHeight[i] = readUByte(buffer, pos);
                    pos += 1;
                } else {
                    // 2字节高度
                    frameHeight[i] = readUShort(buffer, pos);
                    pos += 2;
                }
            }

            // 读取帧偏移
            if ((flags & 4096) == 0) {
                // One-byte frame offsets are taken as signed bytes, unlike most other one-byte
                // fields, so they range from -128 to 127.
                frameOffsetX[i] = buffer[pos++];
            } else {
                frameOffsetX[i] = readUShort(buffer, pos);
                pos += 2;
            }

            if ((flags & 8192) == 0) {
                frameOffsetY[i] = buffer[pos++];
            } else {
                frameOffsetY[i] = readUShort(buffer, pos);
                pos += 2;
            }

            // 读取部件数量
            partCount[i] = buffer[pos++];

            // 初始化部件数组
            partIds[i] = new short[partCount[i]];
            // Every part array of a frame shares its partCount length; the count itself comes from
            // a signed byte.
            partX[i] = new short[partCount[i]];
            partY[i] = new short[partCount[i]];
            partFlags[i] = new byte[partCount[i]];

            // 计算锚点数量
            int anchorCount = 0;

            // 读取每个部件的数据
            for (int j = 0; j < partCount[i]; j++) {
                // 读取部件标志 (如果标志指示有)
                if ((flags & 64) != 0) {
                    // Without bit 64 each part flag stays 0, so every part is read and drawn as a
                    // plain cell.
                    partFlags[i][j] = buffer[pos++];
                }

                // 读取部件ID
                if ((partFlags[i][j] & 4) == 0) {
                    // 普通部件
                    if ((flags & 4) == 0) {
                        // 1字节部件ID
                        partIds[i][j] = readUByte(buffer, pos);
                        pos += 1;
                    } else {
                        // 2字节部件ID
                        partIds[i][j] = readUShort(buffer, pos);
                        pos += 2;
                    }
                } else {
                    // 嵌套帧部件
                    if ((flags & 8) == 0) {
                        // 1字节帧ID
                        partIds[i][j] = readUByte(buffer, pos);
                        // Nested-frame ids use the frame-count width from bit 8, while cell-type
                        // part ids use the cell-count width from bit 4.
                        pos += 1;
                    } else {
                        // 2字节帧ID
                        partIds[i][j] = readUShort(buffer, pos);
                        pos += 2;
                    }
                }

                // 读取部件坐标
                if ((flags & 16384) == 0) {
                    // 1字节X坐标
                    partX[i][j] = readUByte(buffer, pos);
                    // One-byte part coordinates are unsigned, 0 to 255, relative to the frame's
                    // top-left corner.
                    pos += 1;
                } else {
                    // 2字节X坐标
                    partX[i][j] = readUShort(buffer, pos);
                    pos += 2;
                }

                if ((flags & 32768) == 0) {
                    // 1字节Y坐标
                    partY[i][j] = readUByte(buffer, pos);
                    pos += 1;
                } else {
                    // 2字节Y坐标
                    partY[i][j] = readUShort(buffer, pos);
                    pos += 2;
                }

                // 检查是否为锚点部件
                if (partIds[i][j] == anchorCellId) {
                    // The match is on id alone, so a nested-frame part whose frame id equals the
                    // anchor id is also counted.
                    anchorCount++;
                }
            }

            // 处理锚点数据
            if (anchorCount > 0) {
                anchorX[i] = new short[anchorCount];
                anchorY[i] = new short[anchorCount];

                // 收集锚点坐标
                int anchorIndex = 0;
                for (int j = 0; j < partCount[i]; j++) {
                    if (partIds[i][j] == anchorCellId) {
                        // Converted to origin-relative: a part at 12 in a frame with offset 5
                        // gives an anchor at 7.
                        anchorX[i][anchorIndex] = (short) (partX[i][j] - frameOffsetX[i]);
                        anchorY[i][anchorIndex] = (short) (partY[i][j] - frameOffsetY[i]);
                        anchorIndex++;
                    }
                }
            }
        }

        // 读取动画序列数量
        if ((flags & 16) == 0) {
            // 1字节序列数量
            sequenceCount = readUByte(buffer, pos);
            pos += 1;
        } else {
            // 2字节序列数量
            sequenceCount = readUShort(buffer, pos);
            pos += 2;
        }

        // 初始化序列数组
        sequenceLengths = new short[sequenceCount];
        sequenceFrames = new short[sequenceCount][];
        sequenceOffsetX = new short[sequenceCount][];
        sequenceOffsetY = new short[sequenceCount][];
        sequenceDelays = new short[sequenceCount][];
        sequenceFlags = new byte[sequenceCount][];

        // 读取每个序列的数据
        for (int i = 0; i < sequenceCount; i++) {
            // 读取序列长度
            sequenceLengths[i] = readUByte(buffer, pos);
            // Sequence length is always one unsigned byte, so a sequence holds at most 255
            // entries.
            pos += 1;

            // 初始化序列帧数组
            sequenceFrames[i] = new short[sequenceLengths[i]];
            sequenceOffsetX[i] = new short[sequenceLengths[i]];
            sequenceOffsetY[i] = new short[sequenceLengths[i]];
            sequenceDelays[i] = new short[sequenceLengths[i]];
            sequenceFlags[i] = new byte[sequenceLengths[i]];

            // 读取每个序列帧的数据
            for (int j = 0; j < sequenceLengths[i]; j++) {
                // 读取帧ID
                if ((flags & 8) == 0) {
                    // 1字节帧ID
                    sequenceFrames[i][j] = readUByte(buffer, pos);
                    pos += 1;
                } else {
                    // 2字节帧ID
                    sequenceFrames[i][j] = readUShort(buffer, pos);
                    pos += 2;
                }

                // 读取帧偏移 (如果标志指示有)
                if ((flags & 32) != 0) {
                    // Sequence offsets are signed bytes and exist only with bit 32; otherwise they
                    // stay 0.
                    sequenceOffsetX[i][j] = buffer[pos++];
                    sequenceOffsetY[i][j] = buffer[pos++];
                }

                // 读取帧延迟
                sequenceDelays[i][j] = readUByte(buffer, pos);
                pos += 1;

                // 延迟值255视为0
                if (sequenceDelays[i][j] == 255) {
                    // So a stored 255 and a stored 0 produce the same delay.
                    sequenceDelays[i][j] = 0;
                }

                // 读取序列帧标志 (如果标志指示有)
                if ((flags & 64) != 0) {
                    sequenceFlags[i][j] = buffer[pos++];
                }
            }
        }

        // 转换帧偏移为相对增量
        if ((flags & 32) != 0) {
            // Walking j from the end keeps each subtraction on the unmodified previous value:
            // stored offsets 0, 3, 5 become 0, 3, 2.
            for (int i = 0; i < sequenceOffsetX.length; i++) {
                for (int j = sequenceOffsetX[i].length - 1; j > 0; j--) {
                    sequenceOffsetX[i][j] -= sequenceOffsetX[i][j - 1];
                    sequenceOffsetY[i][j] -= sequenceOffsetY[i][j - 1];
                }
            }
        }

        // 读取状态数量
        stateCount = buffer[pos++];

        // 初始化状态表 (+1 因为状态0始终为默认状态)
        stateTable = new short[stateCount + 1][cellCount];

        // 填充状态0 (默认状态)
        for (int j = 0; j < cellCount; j++) {
            // Row 0 maps each cell to the image of the same index, e.g. cells 0, 1, 2 map to 0, 1,
            // 2, so state 0 needs no stored data.
            stateTable[0][j] = (short) j;
        }

        // 读取其他状态数据
        for (int i = 1; i <= stateCount; i++) {
            // State entries use the same width as the cell count, bit 4, since they hold image
            // indices of the same range.
            for (int j = 0; j < cellCount; j++) {
                // 读取状态表项
                if ((flags & 4) == 0) {
                    // 1字节状态项
                    stateTable[i][j] = readUByte(buffer, pos);
                    pos += 1;
                } else {
                    // 2字节状态项
                    stateTable[i][j] = readUShort(buffer, pos);
                    pos += 2;
                }
            }
        }
    }

    /**
     * 绘制精灵序列的指定帧
     *
     * @param g 图形上下文
     * @param sequenceIndex 序列索引
     * @param frameIndex 帧索引
     * @param x X坐标
     * @param y Y坐标
     * @param flags 绘制标志
     */
    public final void drawSequenceFrame(Graphics g, int sequenceIndex, int frameIndex, int x, int y, int flags) {
        // The sequence entry's flag byte is XORed in, so a flip bit in both the caller's flags and
        // the entry cancels: 1 XOR 1 draws unflipped.
        drawSequence(g, sequenceFrames[sequenceIndex][frameIndex],
                x + sequenceOffsetX[sequenceIndex][frameIndex],
                y + sequenceOffsetY[sequenceIndex][frameIndex],
                flags ^ sequenceFlags[sequenceIndex][frameIndex]);
    }

    /**
     * 绘制精灵帧 (坐标为帧原点)
     *
     * @param g 图形上下文
     * @param frameIndex 帧索引
     * @param x X坐标
     * @param y Y坐标
     * @param flags 绘制标志
     */
    public final void drawSequence(Graphics g, int frameIndex, int x, int y, int flags) {
        // Treats x and y as the frame origin; nested frame parts are also drawn through here.
        drawFrame(g, frameIndex, x, y, flags, true);
    }

    /**
     * 绘制精灵帧
     *
     * @param g 图形上下文
     * @param frameIndex 帧索引
     * @param x X坐标
     * @param y Y坐标
     * @param flags 绘制标志
     * @param atOrigin 坐标是否为帧原点 (否则为左上角)
     */
    public final void drawFrame(Graphics g, int frameIndex, int x, int y, int flags, boolean atOrigin) {
        // 坐标为左上角时，先换算到帧原点
        if (!atOrigin) {
            // With a top-left position, adding the offset gives the origin, which the step below
            // removes again.
            x += frameOffsetX[frameIndex];
            y += frameOffsetY[frameIndex];
        }

        // 计算绘制起始坐标
        int drawX;
        // Bit 1 mirrors horizontally around the origin: with width 20, offset 5 and x 100, the
        // left edge is 95 normally and 85 when flipped.
        if ((flags & 1) == 0) {
            // 普通坐标
            drawX = x - frameOffsetX[frameIndex];
        } else {
            // 翻转坐标
            drawX = x - frameWidth[frameIndex] + frameOffsetX[frameIndex];
        }

        // Vertical placement has no mirror case; only the alignment bits below shift it.
        int drawY = y - frameOffsetY[frameIndex];

        // 根据标志调整垂直位置
        if ((flags & 16) != 0) {
            // 垂直居中
            drawY -= frameHeight[frameIndex] >> 1;
        } else if ((flags & 64) != 0) {
            // 底部对齐
            drawY -= frameHeight[frameIndex];
        }

        // 根据标志调整水平位置
        if ((flags & 32) != 0) {
            // 右对齐
            drawX -= frameWidth[frameIndex] - 1;
        } else if ((flags & 8) != 0) {
            // 水平居中
            drawX -= frameWidth[frameIndex] >> 1;
        }

        // 绘制每个部件 (从后往前)
        for (int i = partCount[frameIndex] - 1; i >= 0; i--) {
            // Parts are drawn from last to first, so part 0 is painted last and ends up on top.
            int partId = partIds[frameIndex][i];
            int partDrawX;
            int partDrawY;

            // 计算部件X坐标
            if ((flags & 1) == 0) {
                // 普通X坐标
                partDrawX = drawX + partX[frameIndex][i];
            } else {
                // 翻转X坐标
                partDrawX = drawX + frameWidth[frameIndex] - partX[frameIndex][i];
                // Mirroring a cell part also moves it by its own width: a part at 10 with width 4
                // lands at 105 normally and at 85 + 20 - 10 - 4 = 91 when flipped, i.e. origin +5
                // becomes origin -9. Nested frames get no such width shift here.
                if ((partFlags[frameIndex][i] & 4) == 0) {
                    partDrawX -= cellWidth[partId];
                }
            }

            // 计算部件Y坐标
            partDrawY = drawY + partY[frameIndex][i];

            // 绘制部件
            if ((partFlags[frameIndex][i] & 4) == 0) {
                // 普通精灵单元
                drawCell(g, partId, partDrawX, partDrawY, flags ^ partFlags[frameIndex][i]);
            } else {
                // 嵌套帧
                drawSequence(g, partId, partDrawX, partDrawY, flags ^ partFlags[frameIndex][i]);
            }
        }
    }

    /**
     * 绘制单个精灵单元
     *
     * @param g 图形上下文
     * @param cellIndex 精灵单元索引
     * @param x X坐标
     * @param y Y坐标
     * @param flags 绘制标志
     */
    public final void drawCell(Graphics g, int cellIndex, int x, int y, int flags) {
        // The cell index goes through the current state's row before indexing the variant's
        // images; a missing set, variant or image throws and is swallowed, so nothing is drawn.
        try {
            // 获取当前状态下的图像索引
            short imageIndex = stateTable[currentState][cellIndex];

            // 绘制图像
            g.drawImage(imageCache[setIndex][variant][imageIndex], x, y, 0);
        } catch (Exception e) {
            // 图像不可用时忽略
        }
    }

    /**
     * 获取帧X偏移
     *
     * @param frameIndex 帧索引
     * @return X偏移值
     */
    public final int getFrameOffsetX(int frameIndex) {
        return frameOffsetX[frameIndex];
    }

    /**
     * 获取帧Y偏移
     *
     * @param frameIndex 帧索引
     * @return Y偏移值
     */
    public final int getFrameOffsetY(int frameIndex) {
        return frameOffsetY[frameIndex];
    }

    /**
     * 获取序列帧宽度
     *
     * @param sequenceIndex 序列索引
     * @param frameIndex 帧索引
     * @return 帧宽度
     */
    public final int getSequenceFrameWidth(int sequenceIndex, int frameIndex) {
        // The entry is resolved to its frame index first, so the width belongs to the frame the
        // sequence entry shows.
        return frameWidth[sequenceFrames[sequenceIndex][frameIndex]];
    }

    /**
     * 获取序列帧高度
     *
     * @param sequenceIndex 序列索引
     * @param frameIndex 帧索引
     * @return 帧高度
     */
    public final int getSequenceFrameHeight(int sequenceIndex, int frameIndex) {
        return frameHeight[sequenceFrames[sequenceIndex][frameIndex]];
    }

    /**
     * 检查指定变体的图像是否已缓存
     *
     * @param imageIndex 变体索引
     * @return 图像是否已缓存
     */
    public final boolean hasImage(int imageIndex) {
        try {
            // Only checks that the variant array exists, not that every image in it was created;
            // an out-of-range index is caught and reported as false.
            return imageCache != null &&
                    imageCache[setIndex] != null &&
                    imageCache[setIndex][imageIndex] != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 清除当前精灵集的所有图像缓存
     */
    public final void clearSet() {
        if (imageCache != null) {
            // The cache is static, so this drops the images for every instance that shares this
            // setIndex.
            imageCache[setIndex] = null;
        }
    }

    /**
     * 清除指定变体的图像缓存
     *
     * @param imageIndex 变体索引
     */
    public final void clearImage(int imageIndex) {
        if (imageCache != null && imageCache[setIndex] != null) {
            // Like clearSet, this affects all instances using the same set.
            imageCache[setIndex][imageIndex] = null;
        }
    }

    /**
     * 获取帧X偏移 (与 getFrameOffsetX 相同)
     *
     * @param frameIndex 帧索引
     * @return X偏移值
     */
    public final int getFrameOffsetXCopy(int frameIndex) {
        return frameOffsetX[frameIndex];
    }

    /**
     * 获取帧Y偏移 (与 getFrameOffsetY 相同)
     *
     * @param frameIndex 帧索引
     * @return Y偏移值
     */
    public final int getFrameOffsetYCopy(int frameIndex) {
        return frameOffsetY[frameIndex];
    }

    /**
     * 获取帧宽度
     *
     * @param frameIndex 帧索引
     * @return 帧宽度
     */
    public final int getFrameWidth(int frameIndex) {
        return frameWidth[frameIndex];
    }

    /**
     * 获取帧高度
     *
     * @param frameIndex 帧索引
     * @return 帧高度
     */
    public final int getFrameHeight(int frameIndex) {
        return frameHeight[frameIndex];
    }

    /**
     * 获取精灵单元宽度
     *
     * @param cellIndex 精灵单元索引
     * @return 精灵单元宽度
     */
    public final int getCellWidth(int cellIndex) {
        return cellWidth[cellIndex];
    }

    /**
     * 获取精灵单元高度
     *
     * @param cellIndex 精灵单元索引
     * @return 精灵单元高度
     */
    public final int getCellHeight(int cellIndex) {
        return cellHeight[cellIndex];
    }

    /**
     * 获取序列长度
     *
     * @param sequenceIndex 序列索引
     * @return 序列长度
     */
    public final int getSequenceLength(int sequenceIndex) {
        return sequenceLengths[sequenceIndex];
    }

    /**
     * 从字节数组中读取8位无符号整数
     *
     * @param buffer 字节数组
     * @param offset 偏移位置
     * @return 无符号整数值
     */
    public static final short readUByte(byte[] buffer, int offset) {
        // Masking with 255 turns a signed byte such as -1 into 255.
        return (short) (buffer[offset] & 255);
    }

    /**
     * 从字节数组中读取16位小端整数
     *
     * @param buffer 字节数组
     * @param offset 偏移位置
     * @return 整数值
     */
    public static final short readUShort(byte[] buffer, int offset) {
        // Little-endian: bytes 44 and 1 give 44 + 256 = 300; the short cast makes results of 32768
        // and above negative.
        return (short) ((buffer[offset] & 255) + ((buffer[offset + 1] & 255) << 8));
    }

    /**
     * 从资源加载图像
     *
     * @param resourceId 资源ID
     * @param imageIndex 要加载的变体索引 (-1表示加载所有)
     * @param setIndex 精灵集索引
     */
    public static final void loadImages(int resourceId, int imageIndex, int setIndex) {
        // 如果图像已加载，直接返回
        if (imageIndex != -1 &&
                imageCache != null &&
                imageCache[setIndex] != null &&
                imageCache[setIndex][imageIndex] != null) {
            // A specific variant that is already cached needs no stream access; with -1 the
            // resource is always reopened, but images that already exist are not rebuilt.
            return;
        }

        // Stream layout: an image count byte, a two-byte little-endian header length, the header,
        // one two-byte size per image, then the image bytes in order.
        DataInputStream dis = null;
        try {
            // 打开资源流
            dis = GameMidlet.openResource(resourceId);

            // 读取图像数量
            int imageCount = dis.readByte() & 255;
            // 读取变体数据
            byte[] header = new byte[dis.readByte() & 255 | ((dis.readByte() & 255) << 8)];
            // Header byte 0 is the variant count, bytes 1 and 2 give the patch row size, and from
            // byte 3 come one row per variant after variant 0.
            dis.readFully(header, 0, header.length);

            // 读取每个变体的数据长度
            int rowSize = header[1] & 255 | ((header[2] & 255) << 8);

            // 读取每个图像的大小
            int[] imageSizes = new int[imageCount];
            // Image sizes are two-byte little-endian, so each image is at most 65535 bytes.
            for (int j = 0; j < imageCount; j++) {
                imageSizes[j] = dis.readByte() & 255 | ((dis.readByte() & 255) << 8);
            }

            // 初始化图像缓存 (如果需要)
            if (imageCache[setIndex] == null) {
                // An existing set entry is kept so variants already loaded survive; a new one is
                // sized by the variant count in header byte 0.
                imageCache[setIndex] = new Image[header[0]][];
            }

            // 加载每个图像
            for (int j = 0; j < imageCount; j++) {
                // 分配图像数据缓冲区
                byte[] imageData = new byte[imageSizes[j]];
                // Each image's bytes must be read even when none of its variants needs building,
                // to keep the stream aligned with the next image.
                dis.readFully(imageData, 0, imageSizes[j]);

                // 为每个变体创建图像
                int firstVariant = (imageIndex == -1) ? 0 : imageIndex;
                // For -1 the range covers every variant, otherwise only the requested one:
                // imageIndex 2 gives the range 2 to 3.
                int endVariant = (imageIndex == -1) ? header[0] : imageIndex + 1;

                for (int i = firstVariant; i < endVariant; i++) {
                    // 确保变体数组已初始化
                    if (imageCache[setIndex][i] == null) {
                        // Each variant gets one slot per image, so image index j means the same
                        // source image in every variant.
                        imageCache[setIndex][i] = new Image[imageCount];
                    }

                    // 如果该变体的图像尚未加载，则加载它
                    if (imageCache[setIndex][i][j] == null) {
                        // 替换图像数据中偏移33起的字节 (如果不是第一个变体)
                        if (i != 0) {
                            // Variant i takes row i-1: with rowSize 12, variant 2 copies header
                            // bytes 15 to 26 over image bytes 33 to 44. The buffer is shared
                            // across variants, but each patch rewrites the same byte range, and
                            // variant 0, built first, sees the unpatched bytes.
                            int startPos = 3 + (i - 1) * rowSize;

                            for (int k = 0; k < rowSize; k++) {
                                imageData[33 + k] = header[startPos + k];
                            }
                        }

                        // 创建并缓存图像
                        imageCache[setIndex][i][j] = Image.createImage(imageData, 0, imageSizes[j]);
                    }
                }
            }

            // 关闭资源流
            dis.close();

        } catch (Exception e) {
            // A failure is only printed; images created before it stay in the cache and the rest
            // remain null.
            e.printStackTrace();
        }
    }
}
