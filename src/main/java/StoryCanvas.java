import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 故事与游戏画面
 */
public final class StoryCanvas extends Game implements Runnable {

    /** 剧本数据流 */
    DataInputStream storyStream;
    /** 剧本编号,100~200为一品剧本,200~300为二品剧本,300为读取结果 */
    int storyId = 100;
    /** 故事背景图 */
    Image pageImage;
    /** 108剧情的附加图 */
    Image extraImage;
    /** 故事对话框图 */
    Image dialogImage;
    /** 完成剧情标记,简称答案标记,为负数时表示点过选项但未发送信息给服务器 */
    byte[][] answerFlags = new byte[][] { new byte[20], new byte[20] };
    /** 三个小游戏剩余尝试次数 */
    byte[] attempts = new byte[] { 3, 3, 3 };

    /** 每页故事文字行数，由机型确定 */
    public static int pageRows = 10;
    /** 发送服务器状态 */
    private byte sendState;
    /** 服务器确认信息 */
    private boolean sendOk;

    /** 阅读的文字 */
    String[] pageLines;
    /** 当前页码,从0开始 */
    private int linePage;
    /** 总页数 */
    private int pageCount;
    /** 发送结束后返回的画面 */
    private int savedScreen;
    /** 各分支剧情的简要,内容:剧情编号+说明文字 */
    String[] answerOptions;
    /** 当前屏显示的答案标记段 */
    int optionTop;
    /** 当前答案标记 */
    int optionCursor;
    /** 列表顶部Y坐标 */
    int listTop = 25;
    /** 从哪个画面进入列表屏 */
    private int menuScreen = 0;
    /** 坑洞 */
    private Image holeImage;
    /** 选择格 */
    private Image cellImage;
    /** 人物 */
    private Image peopleImage;
    /** 苹果 */
    private Image appleImage;
    /** 葡萄 */
    private Image grapeImage;
    /** 鲜花 */
    private Image flowerImage;
    /** 骷髅 */
    private Image skeletonImage;
    /** 人物位置，X轴 */
    private int playerX;
    /** 人物位置，Y轴 */
    private int playerY;
    /** 数字选择区左上角位置，X */
    private int boardX;
    /** 数字选择区左上角位置，Y */
    private int boardY;
    /** 数字光标位置 */
    private int cursor;
    /** 方向0上1下2左3右 */
    private int moveDir;
    /** 行走动画帧 */
    private int walkFrame;
    /** 移动序列索引 */
    private int pathIndex;
    /** 移动步骤索引 */
    private int stepIndex;
    /** 当前关卡 */
    private int level;
    /** 坑洞动画计数 */
    private int animTick;
    /** 方块编号 */
    private byte[] pieceIds;
    /** 方块图片 */
    Image[] pieceImages;
    /** 是否失败 */
    private boolean gameOver;
    /** 坑洞与骷髅交替显示标记 */
    private boolean skeletonPhase = true;
    /** 是否移动中 */
    public boolean moving = false;
    /** 玩家移动路径 */
    private byte[][] moveSequences = new byte[][] {
            { 3, 3, 3, 3, 0, 0 }, { 1, 1, 3, 3 }, { 0, 0, 2, 2, 2, 2 },
            { 2, 2, 2, 2 }, { 2, 2, 0, 0, 0, 0 }, { 0, 0, 0, 0 },
            { 3, 3, 3, 3 }, { 3, 3, 1, 1, 3, 3, 1, 1 }, { 1, 1, 1, 1 },
            { 1, 1, 2, 2, 2, 2 }
    };
    /** 游戏介绍总页数 */
    private int introPageCount;
    /** 游戏介绍当前页 */
    private int introPage;
    /** 棋盘 */
    private byte[][] board;
    /** 盘面格子左上角位置，X,Y */
    private int boardOffX;
    private int boardOffY;
    /** 游戏状态 */
    private int state;
    private String[] introLines;

    /* 渡河游戏部分 */

    /** 为true时发送的是付费过关请求，不更改答案标记 */
    boolean passRequest = false;
    /** 渡河游戏剩余时间 */
    int timeLeft = 0;
    /** 草地Y坐标 */
    int groundY = 40;
    /** 渡河游戏状态 */
    int shipState = 0;
    /** 计时器 */
    int tickCount;
    /** 木筏位置 */
    public int boatX;
    /** 木筏Y坐标 */
    public int boatY = 117;
    /** 木筏位移方向,0左1右 */
    public int boatDir = 0;
    /** 草地 */
    Image bgImage;
    /** 木筏 */
    Image boatImage;
    /** 男主角 */
    Image mainImage;
    /** 鬼 */
    Image ghostImage;
    /** 左岸 */
    Sprite[] leftBank;
    /** 木筏 */
    Sprite[] boat;
    /** 右岸 */
    Sprite[] rightBank;
    /** 移动选择排列 */
    Sprite[] crewTemp;
    /** 光标位置0,1,2,3,4,5 */
    int crewCursor;
    /** 失败计数,为0时失败 */
    int countdown;
    /** 当前选择 */
    Sprite selectedPassenger;
    /** Nokia图像帮助 */
    DirectGraphics directGraphics;

    /* 文字画面 */

    /** 文字显示行宽 */
    int textWidth = 140;
    /** 逐字显示中 */
    boolean typing;
    /** 故事内容 */
    String text;
    /** 多行的故事内容 */
    StringBuffer[] lines;
    /** 当前位置 */
    int charIndex;
    /** 行号， 顶部行号 */
    int lineIndex, topLine;
    /** 尾行号,总行数 */
    int lastLine, lineTotal;
    /** 每行字数 */
    int charsPerLine = 12;
    /** 能显示固定的行数 */
    int visibleLines = 3;
    /** 当前故事选项个数 */
    int optionCount;
    /** 当前章节号，1是一品，2是二品 */
    int chapter;
    /** 当前章节中的小节号，从0开始 */
    int section;
    /** 上一次读取的章节号 */
    int lastChapter = 1;
    /** 故事选项列表 */
    String[] options;

    /** 一品剧情选项 */
    private String[][] chapterOneOptions = new String[][] {
            { "石门", "木门" }, { "去下一站", "去阿里巴巴" }, { "进山洞", "回头去下一站" },
            { "冷峻的猎人", "逃犯", "善良的山里人" },
            { "古香古色大桌", "古典小桌", "现代式大桌", "现代式小桌" },
            { "酒", "水", "牛奶" }, { "一点不碎", "摔得粉碎", "摔破但可以修补" }, { "" },
            { "只是离开", "将另两杯饮料砸了", "一把火烧了茅屋" }, { "翻过山去", "绕道过去" },
            { "五小时", "十小时", "十五小时" }, { "不管,继续赶路", "送到家就离开", "照料对方至康复" },
            { "扔了", "带着上路" }, { "较矮", "不高不矮", "很高" },
            { "1", "2", "3", "4", "5", "6", "7", "8", "9" },
            { "去目的地方向", "去有水的方向" }, { "躲着他走", "站在一边", "与他搭话" },
            { "" }, { "普通布衣", "零星嵌着玉片", "纯金丝制成" }, { "" }
    };
    /** 二品剧情选项 */
    private String[][] chapterTwoOptions = new String[][] {
            { "青年", "中年", "老年" }, { "由他引路上船", "自己先上船" },
            { "危险但三天能到", "安全但一月能到" }, { "三天", "一年", "永远" }, { "" },
            { "不喝", "一口气喝光", "只喝预知一年", "留待需要再用" },
            { "不进寺庙", "观察一会", "进寺庙" },
            { "没窗户", "窗户小而少", "窗户大而多" },
            { "1", "2", "3", "4", "5", "6", "7", "8", "9" },
            { "广陵散", "后宫野史", "易筋经" }, { "拒绝对方", "接受对方留下" }, { "" },
            { "大道", "小路" }, { "草鞋", "绣花布鞋", "金鞋" }, { "扔了", "包好带着" },
            { "" } };

    /** 发送请求的编号 */
    private int eventCode;

    /**
     * 创建游戏画面，设置机型屏高相关行数参数
     */
    public StoryCanvas() {
        // 设置机型
        String model = GameMIDlet.app.getAppProperty("MIDlet-Description");
        // 默认208高
        if (model == null) {
            Game.screenHeight = 208;
            Game.screenWidth = 176;
            Game.profile = 0;
        } else if (model.equals("N7610")) {
            Game.screenHeight = 208;
            Game.screenWidth = 176;
            Game.profile = 0;
        } else if (model.equals("SEK700c")) {
            Game.screenHeight = 220;
            Game.screenWidth = 176;
            Game.profile = 2;
            Game.linesPerPage = 9;
            pageRows = 8;
            groundY = 28;
        } else if (model.equals("NQD")) {
            Game.screenHeight = 208;
            Game.screenWidth = 176;
            Game.profile = 0;
        }
        setFullScreenMode(true);
        init();
        new Thread(this).start();
        Game.current = this;
        // 音乐
        super.music = new MusicPlayer();
    }

    public final void paintScreen(Graphics g) {
        switch (super.screen) {
            case 0:
                drawLoading(g);
                break;
            case 1:
                drawTitle(g);
                break;
            case 2:
                drawCredits(g);
                break;
            case 3:
            case 10:
                drawStoryPage(g);
                break;
            case 5:
                drawMenu(g);
                break;
            case 6:
                drawNotice(g);
                break;
            case 9:
                drawSettings(g);
                break;
            case 11:
                drawChosenAnswers(g);
                break;
            case 12:
                drawAnswerList(g);
                break;
            case 13:
                drawGame(g);
                break;
            case 14:
                drawShipGame(g);
                break;
            case 15:
                drawSendStatus(g);
                break;
            case 16:
                drawResultText(g);
                break;
            default:
                break;
        }
    }

    public final void tickScreen() {
        switch (super.screen) {
            case 0:
                updateLoading();
                break;
            case 1:
                updateTitle();
                break;
            case 2:
                updateCredits();
                break;
            case 3:
            case 10:
                handleStoryInput();
                break;
            case 5:
                updateMenu();
                break;
            case 6:
                updateNotice();
                break;
            case 9:
                updateSettings();
                break;
            case 11:
                handleAnswerChoose();
                break;
            case 12:
                handleAnswerList();
                break;
            case 13:
                handleGameInput();
                break;
            case 14:
                handleShipInput();
                break;
            case 15:
                handleSendInput();
                break;
            case 16:
                handleReadingInput();
                break;
            default:
                break;
        }
    }

    /**
     * 绘制返回结果
     * 
     * @param g 绘图
     */
    private void drawResultText(Graphics g) {
        g.drawImage(super.backBuffer, 0, 0, 0);
        Game.drawCenteredText(g, "寓意", screenWidth >> 1, 15, 65, 16771590, 255);
        g.setClip(0, 25, screenWidth, backBuffer.getHeight() - 25);
        g.setColor(0xffffff);
        int index = 0;
        int line = topLine;
        while (index < pageRows && line < lines.length) {
            // 跳过空行
            if (lines[line] != null && lines[line].length() > 0) {
                g.drawString(lines[line].toString(), (screenWidth - this.textWidth) >> 1, 25 + (line - topLine) * Game.lineHeight, 0);
            }
            line++;
            index++;
        }
        // 显示完毕后画按钮
        if (!typing) {
            Game.drawButtons(g, "重新探寻", "返回");
        }
    }

    /**
     * 使用上下键进行文字阅读
     */
    private void handleReadingInput() {
        if (typing) {
            // 稍做延迟以显示逐步效果
            if (super.frame++ > 0) {
                super.frame = 0;
                char ch = '\u0000';
                if (charIndex < text.length()) {
                    ch = text.charAt(charIndex++);
                    // '*'为换行
                    if (ch != '*') {
                        lines[lineIndex].append(ch);
                    }
                } else {
                    // 故事读完
                    typing = false;
                    // 顶部行号 = 尾行号 - 可填屏的行数
                    lastLine = lineIndex;
                    if (lastLine > pageRows - 1) {
                        topLine = lastLine - (pageRows - 1);
                    }
                }
                // 检查行满
                if (ch == '*' || Game.font.stringWidth(lines[lineIndex].toString()) >= textWidth) {
                    lineIndex++;
                    if (lineIndex > pageRows - 1) {
                        // 要显示的行
                        topLine++;
                    }
                }
            }
        } else {
            if (Game.isKeyDown(2048)) {
                if (topLine > 0) {
                    topLine--;
                }
            } else if (Game.isKeyDown(4096)) {
                if (topLine < lineTotal - pageRows) {
                    topLine++;
                }
            } else if (Game.isKeyDown(262144) || Game.isKeyDown(32768) || Game.isKeyDown(2)) {
                resetGame();
                text = null;
                lines = null;
                // 释放图
                super.backBuffer = null;
                resetScreen();
            } else if (Game.isKeyDown(524288)) {
                super.transition = 0;
                leaveScreen(false);
                // 释放
                text = null;
                lines = null;
                super.backBuffer = null;
                System.gc();
            }
        }
    }

    /**
     * 读取并拼接选择结果
     */
    private void loadStoryText() {
        int chapterIndex = 0;
        super.busy = true;
        // 结果背景图
        super.backBuffer = Game.loadImage("/bakall");
        StringBuffer content = new StringBuffer();

        DataInputStream reader = new DataInputStream(this.getClass().getResourceAsStream("/r1.dat"));
        int doorOption = Math.abs(answerFlags[0][0]);
        int levelOption = Math.abs(answerFlags[0][0]);
        // 读取门的结果
        String result = null;
        try {
            result = reader.readUTF();
        } catch (IOException ioe) {
        }
        // 拼接前缀，第一段剧情
        content.append(extractField(result + "|", levelOption - 1));

        if (levelOption == 2) {
            // 选第二扇门则读二品结果
            try {
                reader.close();
            } catch (IOException ioe) {
            }
            reader = new DataInputStream(this.getClass().getResourceAsStream("/r2.dat"));
            chapterIndex = 1;
        }

        // 按答案标记读取各段结果
        for (int index = chapterIndex == 0 ? 1 : 0; index < answerFlags[chapterIndex].length; index++) {
            try {
                result = reader.readUTF();
                levelOption = Math.abs(answerFlags[chapterIndex][index]);
                System.out.println(index + ":" + levelOption);
                if (levelOption != 0) {
                    // 根据答案标志读取整行的剧情
                    content.append(extractField(result + "|", levelOption - 1));
                }
            } catch (IOException ioe) {
            }
        }

        content.append("*");
        content.append("*");
        // 结尾提示
        content.append("异度空间的入口处有两扇门，分别通往不同的境地，你选择了");
        content.append(doorOption == 1 ? "石门" : "木门");
        content.append("，别忘了让与你最亲密的异性从");
        content.append(doorOption == 2 ? "石门" : "木门");
        content.append("通过，看看对方前世是什么人，与你是否合拍哦!");
        text = content.toString().replace('|', ' ');
        // 结果页多留两行
        layoutText(true);
        // 标记为已到结果
        storyId = 300;
        GameMIDlet.app.saveData.saveState();
        super.screen = 16;

        try {
            reader.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * 绘制发送状态
     */
    private void drawSendStatus(Graphics g) {
        g.setGrayScale(255);
        switch (sendState) {
            case 0:
                break;
            case 1:
                g.drawString("正在发送", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
                break;
            case 2:
                if (sendOk) {
                    // 查看寓意的请求
                    if (eventCode < 300) {
                        g.drawString("查询请求成功!", screenWidth >> 1, (screenHeight >> 1) - (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                        g.drawString("按确定即可看到寓意", screenWidth >> 1, (screenHeight >> 1) + (lineHeight >> 1),
                                Graphics.HCENTER | Graphics.BASELINE);
                    } else {
                        // 小游戏过关
                        g.drawString("过关成功!", screenWidth >> 1, (screenHeight >> 1) - (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                        g.drawString("点确定即可继续探寻", screenWidth >> 1, (screenHeight >> 1) + (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                        g.drawString("前世之谜!", screenWidth >> 1, (screenHeight >> 1) + (lineHeight >> 1) + lineHeight, Graphics.HCENTER
                                | Graphics.BASELINE);
                    }
                    // 确定按钮
                    drawBar(g, (byte) 0, null);
                } else {
                    g.drawString("发送失败!", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
                    drawBar(g, (byte) 1, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理发送结果
     */
    private void handleSendInput() {
        switch (sendState) {
            // 提示
            case 0:
                break;
            // 等待
            case 1:
                break;
            // 结果
            case 2:
                if (Game.isKeyDown(262144) || Game.isKeyDown(32768)) {
                    if (sendOk) {
                        // 查看答案标志更改，内容加载
                        if (eventCode < 300) {
                            int level = eventCode / 100;
                            int index = eventCode % 100;
                            byte flag = answerFlags[level - 1][index];
                            answerFlags[level - 1][index] = (byte) Math.abs(flag);
                            loadEntry(level, index, Math.abs(flag));
                        } else if (eventCode == 300 || eventCode == 301) {
                            storyId++;
                            resetScreen();
                            // 释放游戏图片资源
                            board = null;
                            pieceIds = null;
                            holeImage = null;
                            cellImage = null;
                            peopleImage = null;
                            appleImage = null;
                            grapeImage = null;
                            flowerImage = null;
                            pieceImages = null;
                            skeletonImage = null;
                            System.gc();
                        } else if (eventCode == 302) {
                            // 渡河游戏过关，显示结果
                            loadStoryText();
                        }
                    } else {
                        // 发送失败，返回原画面
                        super.setScreen(savedScreen);
                        // 返回拼图游戏时恢复音乐
                        if (savedScreen == 13 && super.music != null) {
                            super.music.playTrack(2);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绘制答案寓意
     * 
     * @param g
     *            画笔
     */
    private void drawAnswerList(Graphics g) {
        g.setGrayScale(255);
        g.drawString("答案寓意", screenWidth >> 1, 15, Graphics.HCENTER | Graphics.BASELINE);
        int line = linePage * Game.linesPerPage;
        int index = 0;
        while (index < Game.linesPerPage && line < pageLines.length) {
            g.drawString(pageLines[line], 8, listTop + (line - (linePage * Game.linesPerPage)) * Game.lineHeight, 0);
            line++;
            index++;
        }
        drawBar(g, (byte) 1, (linePage + 1) + "/" + pageCount);
    }

    /**
     * 答案寓意翻页与返回
     */
    private void handleAnswerList() {
        if (pageLines != null) {
            if (Game.isKeyDown(4096)) {
                if (linePage < pageCount - 1) {
                    linePage++;
                }
            } else if (Game.isKeyDown(2048)) {
                if (linePage > 0) {
                    linePage--;
                }
            } else if (Game.isKeyDown(262144)) {
                super.setScreen(savedScreen);
                pageLines = null;
                System.gc();
            }
        }
    }

    /**
     * 选择答案命令处理，未发送过的先发送给服务器，已发送过的直接显示寓意
     * 
     * @param seq
     *            剧情编号
     */
    private void selectAnswer(int seq) {
        int level = seq / 100;
        int index = seq % 100;
        byte flag = this.answerFlags[level - 1][index];
        // 负数时发送
        if (flag < 0) {
            this.eventCode = seq;
            sendState = 0;
            passRequest = false;
            new Thread() {
                public synchronized final void run() {
                    sendOk = false;
                    if (GameMIDlet.app.network.request(eventCode, !secure)) {
                        sendOk = true;
                        // 发送成功后标记答案
                        markAnswerSeen();
                    } else {
                        sendOk = false;
                    }
                    sendState = 2;
                }
            }.start();
            setScreen(15);
        } else if (flag > 0) {
            // 已经发送成功，调出答案
            loadEntry(level, index, flag);
        }
    }

    /**
     * 加载指定剧情的寓意段
     * 
     * @param table
     *            章节
     * @param entry
     *            剧情序号
     * @param section
     *            所选选项,从1开始
     */
    private void loadEntry(int table, int entry, int section) {
        DataInputStream reader = new DataInputStream(this.getClass().getResourceAsStream("/a" + table + ".dat"));
        StringBuffer reply = new StringBuffer("|");
        String result = null;
        try {
            for (int index = 0; index < entry; index++) {
                reader.readUTF();
            }
            reply.append(reader.readUTF());
            reply.append("|");
            result = reply.toString();
            reader.close();
        } catch (IOException ioe) {
        }
        if (result != null) {
            // 根据段序提取部分文字，并压为一行
            String prefix = null;
            if ((table == 2 && entry == 8)
                    || (table == 1 && entry == 14)) {
                prefix = "出生年月日相加的最终数字预示你前世的职业和身份，这是个大秘密哦，等你走到本游戏的最终，就能知道所有答案；在这里先透漏一点；";
            }
            pageLines = Game.wrapText((prefix == null ? "" : prefix) + extractField(result, section - 1).replace('|', ' '), Game.screenWidth - 16);
            pageCount = pageLines.length % Game.linesPerPage == 0 ? (pageLines.length / Game.linesPerPage)
                    : (pageLines.length / Game.linesPerPage + 1);
            linePage = 0;
            super.setScreen(12);
        }
    }

    /**
     * 字符段中按'|'分隔取第section段,不使用正则表达式
     * 
     * @param content
     *            以'|'分隔的内容
     * @param section
     *            段序,从0开始
     * @return 段落内容
     */
    private static String extractField(String content, int section) {
        System.out.println(section + ":" + content);
        int nextCut;
        int startCut = 0;
        int index = 0;
        while (index++ < section) {
            nextCut = content.indexOf("|", startCut + 1);
            startCut = nextCut;
        }
        nextCut = content.indexOf("|", startCut + 1);
        return content.substring(startCut, nextCut);
    }

    /**
     * 绘制已选答案列表
     */
    private void drawChosenAnswers(Graphics g) {
        g.setGrayScale(255);
        g.drawString("已选答案如下", screenWidth >> 1, 15, Graphics.HCENTER | Graphics.BASELINE);
        if (answerOptions == null) {
            g.drawString("您还未选择答案", screenWidth >> 1, screenHeight >> 1,
                    Graphics.HCENTER | Graphics.BASELINE);
        } else {
            int line = optionTop;
            int index = 0;
            while (index < Game.linesPerPage && answerOptions != null && line < answerOptions.length) {
                if (optionCursor == line) {
                    g.setColor(0x0000ff);
                    // 跳过编号，显示后面的说明
                    g.drawString(answerOptions[line].substring(3), 5, listTop + (line - (optionTop)) * Game.lineHeight, 0);
                } else {
                    int id = Integer.parseInt(answerOptions[line].substring(0, 3));
                    int level = id / 100 - 1;
                    int entry = id % 100;
                    // 已经发送过则灰显
                    if (answerFlags[level][entry] > 0) {
                        g.setGrayScale(127);
                        g.drawString(answerOptions[line].substring(3), 5, listTop + (line - (optionTop)) * Game.lineHeight, 0);
                    } else {
                        g.setColor(255, 255, 255);
                        g.drawString("查看:" + answerOptions[line].substring(3), 5, listTop + (line - (optionTop)) * Game.lineHeight, 0);
                    }
                }
                index++;
                line++;
            }
            g.setGrayScale(255);
            g.drawString("翻页2上8下", screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // 返回与查看解析
        drawBar(g, (byte) 0, (byte) 1);
    }

    /**
     * 选择表,全屏翻页
     */
    private void handleAnswerChoose() {
        // 向上
        if ((Game.isKeyDown(2048) || Game.isKeyDown(8)) && answerOptions != null) {
            if (optionCursor > 0) {
                optionCursor--;
            }
        } else if ((Game.isKeyDown(4096) || Game.isKeyDown(512)) && answerOptions != null) {
            if (optionCursor < answerOptions.length - 1) {
                optionCursor++;
            }
        } else if (Game.isKeyDown(524288) || (answerOptions == null && Game.isKeyDown(262144))) {
            super.setScreen(menuScreen);
            answerOptions = null;
            System.gc();
        } else if ((Game.isKeyDown(262144) || Game.isKeyDown(32768)) && answerOptions != null) {
            savedScreen = 11;
            // 分支表,第几项
            selectAnswer(Integer.parseInt(answerOptions[optionCursor].substring(0, 3)));
        }
        // 超过一页时,确定页序
        if (answerOptions != null && answerOptions.length > Game.linesPerPage) {
            optionTop = (optionCursor / Game.linesPerPage) * Game.linesPerPage;
        }
    }

    /**
     * 构造已选答案列表，每项格式: 三位剧情编号 + 序号 + ":'选项'寓意"
     */
    private void buildAnswerList() {
        menuScreen = super.screen;
        optionTop = 0;
        optionCursor = 0;
        Vector entries = new Vector();
        StringBuffer entire = new StringBuffer();
        int code = 1;
        entire.append(100);
        entire.append(code++);
        entire.append(":'");
        int option = Math.abs(answerFlags[0][0]);
        if (option != 0) {
            entire.append(chapterOneOptions[0][option - 1]);
            entire.append("'寓意");
            entries.addElement(entire.toString());
            entire.delete(0, entire.length());
        }
        int initialEntry = this.chapter == 1 ? 1 : 0;
        // 只列出已选择过的剧情
        for (int index = initialEntry; index < answerFlags[chapter - 1].length; index++) {
            int section = Math.abs(answerFlags[chapter - 1][index]);
            if (section != 0) {
                entire.append(chapter * 100 + index);
                entire.append(code++);
                entire.append(":'");
                entire.append((this.chapter == 1 ? chapterOneOptions[index][section - 1] : chapterTwoOptions[index][section - 1]));
                entire.append("'寓意");
                entries.addElement(entire.toString());
                entire.delete(0, entire.length());
            }
        }
        if (entries.size() > 0) {
            // 转换选项列表实例
            answerOptions = new String[entries.size()];
            entries.copyInto(answerOptions);
            // 光标默认指向当前剧情
            for (int index = 0; index < answerOptions.length; index++) {
                int id = Integer.parseInt(answerOptions[index].substring(0, 3));
                if (id == storyId) {
                    this.optionCursor = index;
                    break;
                }
            }
        }
        setScreen(11);
        System.gc();
    }

    /**
     * 开始拼盘部分
     * 
     * @param curLevel
     *            当前关
     */
    private void startGame(int curLevel) {
        // 关卡1,2
        this.level = curLevel;
        int startCol = 0, startRow = 0;
        if (attempts[this.level - 1] > 0) {
            state = 0;
            cursor = 0;
            pathIndex = 0;
            stepIndex = 0;
            moving = false;
            // 一关
            if (this.level == 1) {
                board = new byte[][] {
                        { -1, -1, -1, -1, -1, -1 },
                        { -1, 0, 0, 0, 0, -1 },
                        { -1, 0, -2, 3, 0, -1 },
                        { -1, 0, 0, 2, 0, -1 },
                        { -1, 0, 0, 0, 0, -1 },
                        { -1, -1, -1, -1, -1, -1 } };
                pieceIds = new byte[] { 1, 2, 3 };
                startCol = 3;
                startRow = 4;
                // 二关
            } else if (this.level == 2) {
                board = new byte[][] {
                        { 0, 0, 0, 0, 0, 0 },
                        { 0, 0, 1, 0, 0, 0 },
                        { 0, 0, 0, 0, 0, 0 },
                        { 0, 0, -2, 0, 0, 0 },
                        { 0, 1, 0, 0, 0, 0 },
                        { 2, 0, 0, 0, 3, 0 } };
                pieceIds = new byte[] { 3, 4, 5, 6, 7, 7, 8, 9, 10 };
                startCol = 6;
                startRow = 6;
            }
            // 加载图片
            if (holeImage == null) {
                holeImage = Game.loadImage("/hole");
            }
            if (cellImage == null) {
                cellImage = loadImage("/cell");
            }
            if (peopleImage == null) {
                peopleImage = loadImage("/peo");
            }
            if (appleImage == null) {
                appleImage = loadImage("/apple");
            }
            if (grapeImage == null) {
                grapeImage = loadImage("/grape");
            }
            if (flowerImage == null) {
                flowerImage = loadImage("/flower");
            }
            if (skeletonImage == null) {
                skeletonImage = loadImage("/skeleton");
            }
            boardOffX = (Game.screenWidth - 96) >> 1;
            boardOffY = 5;
            if (pieceImages == null) {
                pieceImages = new Image[pieceIds.length];
                for (int index = 0; index < pieceImages.length; index++) {
                    pieceImages[index] = loadImage("/a" + pieceIds[index]);
                }
            }
            // 数字选择区位置
            boardX = (Game.screenWidth - 75) >> 1;
            boardY = boardOffY + 96 + 2;
            // 人物出发点
            playerX = boardOffX + startCol * 16 - 8;
            playerY = boardOffY + startRow * 16 - 1;
            // 第一次进入时显示游戏介绍
            if (attempts[this.level - 1] == 3) {
                introLines = Game.wrapText("游戏中你是那个男孩，给出的箭头是你要行走的路线，你要避开中间闪烁的小鬼，去解救那个小公主，并获得所有物品，即可胜利！||你有3次机会来解密这个怪题！如果失败，你将退出异度空间，重新打开前世之门，加油哦！|你也可以选择花费一元按*键快速过关", screenWidth - 16);
                introPage = 0;
                introPageCount = introLines.length % Game.linesPerPage == 0 ? (introLines.length / Game.linesPerPage)
                        : (introLines.length / Game.linesPerPage + 1);
                state = 2;
            } else {
                state = 0;
                if (super.music != null) {
                    super.music.playTrack(2);
                }
            }
        } else {
            state = 1;
            gameOver = true;
        }
        setScreen(13);
    }

    /**
     * 绘制拼图游戏
     * 
     * @param g
     */
    private void drawGame(Graphics g) {
        switch (state) {
            case 0:
                g.setGrayScale(255);
                g.drawString("*键过关", screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 6; j++) {
                        int x = boardOffX + (j << 4);
                        int y = boardOffY + (i << 4);
                        byte value = board[i][j];
                        // -1为边界,不画格子
                        if (value != -1) {
                            g.drawImage(cellImage, x, y, 0);
                        }
                        if (value != 0) {
                            if (value == -2) {
                                // 坑洞与骷髅交替显示
                                if (animTick++ > 8) {
                                    animTick = 0;
                                    skeletonPhase = !skeletonPhase;
                                }
                                if (skeletonPhase) {
                                    g.drawImage(holeImage, x, y, 0);
                                } else {
                                    g.drawImage(skeletonImage, x, y, 0);
                                }
                            } else if (value == 1) {
                                g.drawImage(appleImage, x, y, 0);
                            } else if (value == 2) {
                                g.drawImage(grapeImage, x, y, 0);
                            } else if (value == 3) {
                                g.drawImage(flowerImage, x, y, 0);
                            }
                        }
                    }
                }
                // 未用过的数字
                for (int index = 0; index < pieceIds.length; index++) {
                    if (pieceIds[index] > 0) {
                        int drawX = boardX + index % 3 * 25;
                        int drawY = boardY + index / 3 * 25;
                        g.drawImage(pieceImages[index], drawX, drawY, 0);
                    }
                }
                // 画选择光框
                int selX = boardX + cursor % 3 * 25 - 1;
                int selY = boardY + cursor / 3 * 25 - 1;
                g.setColor(0xff);
                g.drawRect(selX, selY, 25, 25);
                // 画人物
                drawPlayer(g);
                break;
            case 1:
                g.setGrayScale(255);
                if (gameOver) {
                    if (attempts[level - 1] > 0) {
                        g.drawString("游戏失败", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
                        g.drawString("*键过关", screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                        drawButtons(g, "重玩", "返回");
                    } else {
                        g.drawString("您的3次机会已用完，", screenWidth >> 1,
                                (screenHeight >> 1) - (lineHeight >> 1) - lineHeight, Graphics.HCENTER | Graphics.BASELINE);
                        g.drawString("即将退回前世门外！", screenWidth >> 1, (screenHeight >> 1) - (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                        g.drawString("只需一元即可过关继续", screenWidth >> 1,
                                (screenHeight >> 1) + (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                        g.drawString("探寻前世之谜。", screenWidth >> 1,
                                (screenHeight >> 1) + (lineHeight >> 1) + lineHeight, Graphics.HCENTER | Graphics.BASELINE);
                        drawButtons(g, "继续探寻", "");
                    }

                } else {
                    g.drawString("过关成功", screenWidth >> 1, (screenHeight >> 1) - (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("点确定继续探寻", screenWidth >> 1,
                            (screenHeight >> 1) + (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("前世之谜!", screenWidth >> 1, (screenHeight >> 1) + (lineHeight >> 1) + lineHeight, Graphics.HCENTER
                            | Graphics.BASELINE);
                    // 确定按钮
                    drawBar(g, (byte) 0, null);
                }
                break;
            case 2:
                g.setGrayScale(255);
                g.drawString("游戏介绍", screenWidth >> 1, 15, Graphics.HCENTER | Graphics.BASELINE);
                int line = introPage * Game.linesPerPage;
                int index = 0;
                while (index < Game.linesPerPage && line < introLines.length) {
                    g.drawString(introLines[line], 10, 20 + (line - (introPage * Game.linesPerPage)) * Game.lineHeight, 0);
                    line++;
                    index++;
                }
                // 指示
                g.setColor(16771590);
                drawButtons(g, "进入游戏", "第" + (introPage + 1) + "页/共" + introPageCount + "页");
                break;
            default:
                break;
        }
    }

    /**
     * *键付费过关
     */
    private void triggerSend() {
        if (isKeyDown(65536)) {
            if (super.music != null) {
                super.music.stopMusic();
            }
            passRequest = true;
            // 开启发送过程
            savedScreen = super.screen;
            sendState = 0;
            new Thread() {
                public synchronized final void run() {
                    sendOk = false;
                    if (GameMIDlet.app.network.request(eventCode, !secure)) {
                        sendOk = true;
                        markAnswerSeen();
                    } else {
                        sendOk = false;
                    }
                    sendState = 2;
                }
            }.start();
            setScreen(15);
        }
    }
    /** 画出人物 **/
    private void drawPlayer(Graphics g) {
        g.setClip(playerX - 8, playerY - 24, 17, 24);
        g.drawImage(peopleImage, playerX - 8 - walkFrame % 3 * 17, playerY - 24 - moveDir * 24, 0);
    }

    /**
     * 拼图游戏的输入与移动处理
     */
    private void handleGameInput() {
        // 过关请求编号,第一关300,第二关301
        eventCode = 300 + (level == 1 ? 0 : 1);
        switch (state) {
            case 0:
                // *键付费过关
                triggerSend();
                // 移动时
                if (moving) {
                    // 稍做延迟以显示逐步效果
                    if (super.frame++ > 2) {
                        super.frame = 0;
                        // 更新行走动画帧
                        walkFrame++;
                        // 每步移动8像素
                        if (stepIndex < moveSequences[pathIndex].length) {
                            byte dir = moveSequences[pathIndex][stepIndex++];
                            this.moveDir = dir;
                            switch (dir) {
                                // 0为上
                                case 0:
                                    playerY -= 8;
                                    break;
                                // 1为下
                                case 1:
                                    playerY += 8;
                                    break;
                                // 2为左
                                case 2:
                                    playerX -= 8;
                                    break;
                                // 3为右
                                case 3:
                                    playerX += 8;
                                    break;
                            }
                            // 每走完一格检查所在格子
                            if (stepIndex % 2 == 0) {
                                int cellCol = (playerX - boardOffX) >> 4;
                                int cellRow = (playerY - boardOffY) >> 4;
                                boolean hasPiece = false;
                                byte gridValue;
                                try {
                                    gridValue = board[cellRow][cellCol];
                                } catch (Exception e) {
                                    // 出界视为坑
                                    gridValue = -1;
                                }
                                if (gridValue < 0) {
                                    // 失败,扣一次机会
                                    gameOver = true;
                                    state = 1;
                                    attempts[level - 1]--;
                                    GameMIDlet.app.saveData.saveState();
                                } else {
                                    if (gridValue == 3) {
                                        // 到终点
                                        board[cellRow][cellCol] = 0;
                                        // 检查是否还有未取的物品
                                        for (int row = 0; row < board.length; row++) {
                                            for (int col = 0; col < board[0].length; col++) {
                                                if (board[row][col] > 0) {
                                                    hasPiece = true;
                                                    break;
                                                }
                                            }
                                            if (hasPiece) {
                                                break;
                                            }
                                        }
                                        if (!hasPiece) {
                                            gameOver = false;
                                            state = 1;
                                        } else {
                                            // 物品未取完,失败
                                            gameOver = true;
                                            state = 1;
                                            attempts[level - 1]--;
                                            GameMIDlet.app.saveData.saveState();
                                        }
                                    } else {
                                        board[cellRow][cellCol] = 0;
                                    }
                                }
                            }
                        } else {
                            stepIndex = 0;
                            moving = false;
                        }
                    }
                } else {
                    // 等待输入
                    if (Game.isKeyDown(2048)) {
                        cursor -= 3;
                    } else if (Game.isKeyDown(4096)) {
                        cursor += 3;
                    } else if (Game.isKeyDown(8192)) {
                        cursor--;
                    } else if (Game.isKeyDown(16384)) {
                        cursor++;
                    } else if (Game.isKeyDown(32768) || Game.isKeyDown(64)) {
                        if (pieceIds[cursor] > 0) {
                            pathIndex = pieceIds[cursor] - 1;
                            // 开始移动
                            moving = true;
                            stepIndex = 0;
                            // 用过的数字置负
                            pieceIds[cursor] = (byte) -pieceIds[cursor];
                        }
                    }
                    if (cursor < 0) {
                        cursor = 0;
                        return;
                    }
                    if (cursor > pieceIds.length - 1) {
                        cursor = pieceIds.length - 1;
                        return;
                    }
                }
                break;
            case 1:
                if (super.music != null) {
                    super.music.stopMusic();
                }
                triggerSend();
                if (gameOver) {
                    if (isKeyDown(32768) || isKeyDown(262144) || isKeyDown(64)) {
                        // 重玩
                        if (attempts[level - 1] > 0) {
                            startGame(level);
                        } else {
                            // 机会用完，付费过关
                            passRequest = true;
                            // 开启发送过程
                            savedScreen = super.screen;
                            sendState = 0;
                            new Thread() {
                                public synchronized final void run() {
                                    sendOk = false;
                                    if (GameMIDlet.app.network.request(eventCode, !secure)) {
                                        sendOk = true;
                                        markAnswerSeen();
                                    } else {
                                        sendOk = false;
                                    }
                                    sendState = 2;
                                }
                            }.start();
                            setScreen(15);
                        }
                    } else if (isKeyDown(524288)) {
                        super.nextScreen = 13;
                        leaveScreen(true);
                    }
                } else {
                    if (isKeyDown(32768) || isKeyDown(262144) || isKeyDown(64)) {
                        storyId++;
                        resetScreen();
                        releaseGameImages();
                        System.gc();
                    }
                }
                break;
            case 2:
                if (introLines != null) {
                    // 游戏进入
                    if (isKeyDown(262144) || isKeyDown(32768) || isKeyDown(64)) {
                        state = 0;
                        introLines = null;
                        if (super.music != null) {
                            super.music.playTrack(2);
                        }
                    } else if (Game.isKeyDown(4096)) {
                        if (introPage < introPageCount - 1) {
                            introPage++;
                        }
                    } else if (Game.isKeyDown(2048)) {
                        if (introPage > 0) {
                            introPage--;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    
    private void releaseGameImages() {
        board = null;
        pieceIds = null;
        holeImage = null;
        cellImage = null;
        peopleImage = null;
        appleImage = null;
        grapeImage = null;
        flowerImage = null;
        pieceImages = null;
        skeletonImage = null;
        System.gc();
    }

    /** 初始画面和内容部分处理 */
    private void startShipGame() {
        if (attempts[2] > 0) {
            // 加载图片
            Sprite.loadImages();
            countdown = 3;
            crewCursor = 0;
            selectedPassenger = null;
            // 左岸
            leftBank = new Sprite[6];
            // 船
            boat = new Sprite[2];
            // 右岸
            rightBank = new Sprite[6];
            // 所有角色都在右岸
            for (int index = 0; index < rightBank.length; index++) {
                rightBank[index] = new Sprite(index);
            }
            selectedPassenger = rightBank[0];
            // 选择中
            selectedPassenger.selected = true;
            tickCount = 0;
            // 加载图片
            if (bgImage == null) {
                bgImage = Game.loadImage("/gameb");
            }
            // 木筏
            if (boatImage == null) {
                boatImage = Game.loadImage("/boat");
            }
            if (mainImage == null) {
                mainImage = Game.loadImage("/main");
            }
            if (ghostImage == null) {
                ghostImage = Game.loadImage("/ghost");
            }
            timeLeft = 60;
            // 草地位置,底部
            this.groundY = screenHeight - bgImage.getHeight();
            if (screenHeight == 220) {
                groundY -= 12;
            }
            // 船在右岸
            boatX = 84;
            boatDir = 0;
            moving = false;
            if (attempts[2] == 3) {
                // 第一次进入时显示游戏介绍
                introLines = Game.wrapText("你需要将所有的鬼和人都渡过河去，你只有60秒的时间哦！注意，在河岸同一侧鬼的数量如果大于人，鬼就会把人吃了。||你有3次机会来解密这个怪题！如果失败，你将退出异度空间，重新打开前世之门，加油哦！|你也可以选择花费一元按*键快速过关!", screenWidth - 16);
                introPage = 0;
                introPageCount = introLines.length % Game.linesPerPage == 0 ? (introLines.length / Game.linesPerPage)
                        : (introLines.length / Game.linesPerPage + 1);
                shipState = 3;
            } else {
                // 显示游戏中
                shipState = 0;
            }
        } else {
            shipState = 1;
            gameOver = true;
        }
        setScreen(14);
    }

    /**
     * 绘制渡河游戏
     */
    private void drawShipGame(Graphics g) {
        g.setGrayScale(255);
        if (shipState == 0 || shipState == 2) {
            directGraphics = DirectUtils.getDirectGraphics(g);
            g.drawString("时间:" + timeLeft, screenWidth >> 1, 20, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("箭头选人", 5, 25, 0);
            g.drawString("4键左移 6键右移", 5, 25 + lineHeight, 0);
            g.drawString("5键确定选择,0键开船", 5, 25 + (lineHeight << 1), 0);
            g.drawImage(bgImage, 0, groundY, 0);
            if (boatDir == 1) {
                // 水平翻转
                directGraphics.drawImage(boatImage, boatX, boatY, 0, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                g.drawImage(boatImage, boatX, boatY, 0);
            }
            // 左右岸
            for (int k = 0; k < rightBank.length; k++) {
                if (rightBank[k] != null) {
                    rightBank[k].draw(g);
                }
            }
            for (int k = 0; k < leftBank.length; k++) {
                if (leftBank[k] != null) {
                    leftBank[k].draw(g);
                }
            }
            for (int k = 0; k < boat.length; k++) {
                if (boat[k] != null) {
                    boat[k].draw(g);
                }
            }
            g.setGrayScale(255);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString("*键过关", screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (shipState == 1) {
            if (gameOver) {
                if (attempts[2] > 0) {
                    g.drawString("游戏失败", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("*键过关", screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    drawButtons(g, "重玩", "返回");
                } else {
                    g.drawString("您的3次机会已用完，", screenWidth >> 1,
                            (screenHeight >> 1) - (lineHeight >> 1) - lineHeight, Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("即将退回前世门外！", screenWidth >> 1, (screenHeight >> 1) - (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("只需一元即可过关继续探寻", screenWidth >> 1,
                            (screenHeight >> 1) + (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("前世之谜。", screenWidth >> 1,
                            (screenHeight >> 1) + (lineHeight >> 1) + lineHeight, Graphics.HCENTER | Graphics.BASELINE);
                    drawButtons(g, "继续探寻", "");
                }

            } else {
                g.drawString("过关成功", screenWidth >> 1, (screenHeight >> 1) - (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                g.drawString("点确定继续探寻", screenWidth >> 1,
                        (screenHeight >> 1) + (lineHeight >> 1), Graphics.HCENTER | Graphics.BASELINE);
                g.drawString("前世之谜!", screenWidth >> 1, (screenHeight >> 1) + (lineHeight >> 1) + lineHeight, Graphics.HCENTER | Graphics.BASELINE);
                // 确定按钮
                drawBar(g, (byte) 0, null);
            }
        } else if (shipState == 3) {
            g.setGrayScale(255);
            g.drawString("游戏介绍", screenWidth >> 1, 15, Graphics.HCENTER | Graphics.BASELINE);
            int line = introPage * Game.linesPerPage;
            int index = 0;
            while (index < Game.linesPerPage && line < introLines.length) {
                g.drawString(introLines[line], 10, 20 + (line - (introPage * Game.linesPerPage)) * Game.lineHeight, 0);
                line++;
                index++;
            }
            // 指示
            g.setColor(16771590);
            drawButtons(g, "进入游戏", "第" + (introPage + 1) + "页/共" + introPageCount + "页");
        }
    }

    /**
     * 渡河游戏的输入与移动处理
     */
    private void handleShipInput() {
        eventCode = 302;
        if (shipState == 0) {
            triggerSend();
            // 计时
            if (tickCount++ > 40) {
                tickCount = 0;
                timeLeft--;
                if (timeLeft <= 0) {
                    shipState = 1;
                    gameOver = true;
                    attempts[2]--;
                    GameMIDlet.app.saveData.saveState();
                }
            }
            if (moving) {
                if (super.frame++ > 2) {
                    super.frame = 0;
                    Sprite.globalTick++;
                    if (boatDir == 0) {
                        setBoatDirection(0);
                        boatX -= 4; // 左移
                        // 到岸边
                        if (boatX <= 48) {
                            moving = false;
                            boatX = 48;
                            checkCrossing(leftBank, true);
                            return;
                        }
                    } else if (boatDir == 1) {
                        boatX += 4; // 右移
                        setBoatDirection(1);
                        // 到岸边
                        if (boatX >= 84) {
                            moving = false;
                            boatX = 84;
                            checkCrossing(rightBank, true);
                            return;
                        }
                    }
                }
            } else {
                if (Game.isKeyDown(8192) || Game.isKeyDown(32)) {
                    // 左移，选择光标
                    if (crewCursor > 0) {
                        crewCursor--;
                    }
                    reorderCrew();
                } else if (Game.isKeyDown(16384) || Game.isKeyDown(128)) {
                    // 右移，选择光标
                    if (crewCursor < 5) {
                        crewCursor++;
                    }
                    reorderCrew();
                    // 确定，上船或下船
                } else if (Game.isKeyDown(32768) || Game.isKeyDown(64) || Game.isKeyDown(262144)) {
                    if (selectedPassenger != null) {
                        if (selectedPassenger.state == 0 && (((selectedPassenger.facingLeft) && (boatX == 48))
                                || (!(selectedPassenger.facingLeft) && (boatX == 84)))) {
                            int slot = findFreeBoatSlot();
                            if (slot != -1) {
                                if (boatX == 48) {
                                    selectedPassenger.side = 1;
                                } else {
                                    selectedPassenger.side = 0;
                                }
                                selectedPassenger.state = 1;
                                selectedPassenger.seat = slot;
                            }
                        } else if (selectedPassenger.state == 2) {
                            if (boatX == 48) {
                                selectedPassenger.side = 0;
                            } else {
                                selectedPassenger.side = 1;
                            }
                            selectedPassenger.state = 3;
                        }
                    }
                } else if (Game.isKeyDown(2) && (boat[0] != null || boat[1] != null) && this.isCrewSettled()) {
                    // 开船
                    moving = true;
                    if (boatX <= 48) {
                        boatDir = 1;
                        checkCrossing(leftBank, false);
                    } else {
                        boatDir = 0;
                        checkCrossing(rightBank, false);
                    }
                }
                // 每帧更新所有Sprite
                for (int i = 0; i < rightBank.length; i++) {
                    if (rightBank[i] != null) {
                        rightBank[i].update();
                    }
                }
                for (int i = 0; i < leftBank.length; i++) {
                    if (leftBank[i] != null) {
                        leftBank[i].update();
                    }
                }
                for (int i = 0; i < boat.length; i++) {
                    if (boat[i] != null) {
                        boat[i].update();
                    }
                }
                // 胜利条件：左岸6个单位都到达
                if (countPresent(leftBank) == 6) {
                    shipState = 1;
                    gameOver = false;
                    leftBank = null;
                    boat = null;
                    rightBank = null;
                    selectedPassenger = null;
                    bgImage = null;
                    boatImage = null;
                    mainImage = null;
                    ghostImage = null;
                    System.gc();
                }
            }
        } else if (shipState == 1) {
            triggerSend();
            if (gameOver) {
                if (isKeyDown(32768) || Game.isKeyDown(262144) || isKeyDown(64)) {
                    if (attempts[2] > 0) {
                        startShipGame();
                    } else {
                        // 机会用完，付费过关
                        passRequest = true;
                        // 开启发送过程
                        savedScreen = super.screen;
                        sendState = 0;
                        new Thread() {
                            public synchronized final void run() {
                                sendOk = false;
                                if (GameMIDlet.app.network.request(eventCode, !secure)) {
                                    sendOk = true;
                                    markAnswerSeen();
                                } else {
                                    sendOk = false;
                                }
                                sendState = 2;
                            }
                        }.start();
                        setScreen(15);
                    }
                } else if (isKeyDown(524288)) {
                    super.nextScreen = 14;
                    leaveScreen(true);
                }
            } else {
                if (isKeyDown(32768) || isKeyDown(262144) || isKeyDown(64)) {
                    // 显示前世结果并清当前资源
                    loadStoryText();
                    releaseShipImages();
                }
            }
        } else if (shipState == 2) {
            if (countdown <= 0) {
                // 死亡画面切换
                shipState = 1;
                gameOver = true;
                attempts[2]--;
                GameMIDlet.app.saveData.saveState();
            }
            // 每帧更新所有Sprite
            for (int i = 0; i < rightBank.length; i++) {
                if (rightBank[i] != null) {
                    rightBank[i].update();
                }
            }
            for (int i = 0; i < leftBank.length; i++) {
                if (leftBank[i] != null) {
                    leftBank[i].update();
                }
            }
            for (int i = 0; i < boat.length; i++) {
                if (boat[i] != null) {
                    boat[i].update();
                }
            }
        } else if (shipState == 3) {
            if (introLines != null) {
                if (isKeyDown(262144) || isKeyDown(32768) || isKeyDown(64)) {
                    shipState = 0;
                    introLines = null;
                } else if (Game.isKeyDown(4096)) {
                    if (introPage < introPageCount - 1) {
                        introPage++;
                    }
                } else if (Game.isKeyDown(2048)) {
                    if (introPage > 0) {
                        introPage--;
                    }
                }
            }
        }
    }

    /**
     * 是否所有角色都未在上下船
     */
    private boolean isCrewSettled() {
        for (int i = 0; i < leftBank.length; i++) {
            if (leftBank[i] != null && leftBank[i].state != 0) {
                return false;
            }
        }
        for (int i = 0; i < rightBank.length; i++) {
            if (rightBank[i] != null && rightBank[i].state != 0) {
                return false;
            }
        }
        for (int i = 0; i < boat.length; i++) {
            if (boat[i] != null && boat[i].state == 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * 释放渡河游戏资源
     */
    private void releaseShipImages() {
        leftBank = null;
        boat = null;
        rightBank = null;
        selectedPassenger = null;
        bgImage = null;
        boatImage = null;
        mainImage = null;
        ghostImage = null;
        System.gc();
    }

    /**
     * 检查岸上鬼是否多于人
     */
    private void checkCrossing(Sprite[] bank, boolean land) {
        int ghostCount = 0, personCount = 0;
        if (bank != null) {
            for (int i = 0; i < bank.length; i++) {
                if (bank[i] != null) {
                    if (bank[i].variant == 0) {
                        personCount++;
                    } else {
                        ghostCount++;
                    }
                }
            }
        }
        if (!land) {
            // 开船时只检查留下的岸
            if (ghostCount > personCount && personCount > 0) {
                endShipRound();
            }
        } else {
            // 计算船上角色
            for (int i = 0; i < boat.length; i++) {
                if (boat[i] != null) {
                    if (boat[i].variant == 0) {
                        personCount++;
                    } else {
                        ghostCount++;
                    }
                }
            }
            if (ghostCount > personCount && personCount > 0) {
                endShipRound();
            }
        }
    }

    /**
     * 鬼吃人，本局失败
     */
    private void endShipRound() {
        countdown = 0;
        resolveBank(leftBank);
        resolveBank(rightBank);
        resolveBank(boat);
        shipState = 2;
    }

    /**
     * 处理鬼吃人
     */
    private static void resolveBank(Sprite[] bank) {
        if (bank.length == 2) {
            // 船上
            if (bank[0] != null && bank[0].variant == 1 && bank[1] != null &&
                    bank[1].variant == 0) {
                bank[0].startEating();
                bank[1] = null;
            } else if (bank[1] != null && bank[1].variant == 1 && bank[0] != null &&
                    bank[0].variant == 0) {
                bank[1].startEating();
                bank[0] = null;
            }
        } else {
            // 岸上
            for (int i = 0; i < bank.length; i++) {
                if (bank[i] != null && bank[i].variant == 1) {
                    // 吃掉对应编号的人
                    if (bank[bank[i].index - 3] != null) {
                        bank[i].startEating();
                        bank[bank[i].index - 3] = null;
                    }
                }
            }
        }
    }

    /**
     * 设置船上角色的方向
     */
    private void setBoatDirection(int side) {
        if (boat[0] != null) {
            boat[0].side = side;
        }
        if (boat[1] != null) {
            boat[1].side = side;
        }
    }

    /**
     * 统计岸边元素个数
     * 
     * @param units
     *            岸边队列，左岸，船上，右岸
     * @return 剩余数量
     */
    private static int countPresent(Sprite[] units) {
        int count = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * 查找船上空闲位置
     * 
     * @return 0/1或 -1
     */
    private int findFreeBoatSlot() {
        int slot = -1;
        if (boat[0] == null) {
            slot = 0;
        } else if (boat[1] == null) {
            slot = 1;
        }
        return slot;
    }

    /**
     * 按光标位置选择角色
     */
    private void reorderCrew() {
        // 初始
        crewTemp = new Sprite[6];
        int index = 0;
        for (int i = 0; i < leftBank.length; i++) {
            if (leftBank[i] != null) {
                crewTemp[index++] = leftBank[i];
                leftBank[i].selected = false;
            }
        }
        for (int i = 0; i < boat.length; i++) {
            if (boat[i] != null) {
                crewTemp[index++] = boat[i];
                boat[i].selected = false;
            }
        }
        for (int i = 0; i < rightBank.length; i++) {
            if (rightBank[i] != null) {
                crewTemp[index++] = rightBank[i];
                rightBank[i].selected = false;
            }
        }
        selectedPassenger = crewTemp[crewCursor];
        selectedPassenger.selected = true;
        crewTemp = null;
    }

    /**
     * 绘制剧情图片和文字部分。
     */
    private void drawStoryPage(Graphics g) {
        if (pageImage != null) {
            g.drawImage(pageImage, 0, 0, 0);
            // 对话框接在图片下方
            g.drawImage(dialogImage, 0, pageImage.getHeight(), 0);
        }
        g.setGrayScale(255);
        int current = 0;
        int line = topLine;
        // 绘制
        while (current < visibleLines && line < lines.length) {
            // 跳过空行
            if (lines[line] != null && lines[line].length() > 0) {
                g.drawString(lines[line].toString(), 15, 140 + (line - topLine) * Game.lineHeight, 0);
            }
            line++;
            current++;
        }
        // 彩蛋图
        if (storyId == 108) {
            g.drawImage(extraImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        // 显示完毕后画按钮
        if (!typing) {
            drawBar(g, (byte) 2, null);
        }
    }

    /**
     * 使用上下键进行文字阅读
     */
    private void handleStoryInput() {
        if (typing) {
            // 稍做延迟以显示逐步效果
            if (super.frame++ > 0) {
                super.frame = 0;
                if (charIndex < text.length()) {
                    lines[lineIndex].append(text.charAt(charIndex++));
                } else {
                    // 故事读完
                    typing = false;
                    // 顶部行号 = 尾行号 - 可填屏的行数
                    lastLine = lineIndex;
                    if (lastLine > visibleLines - 1) {
                        topLine = lastLine - (visibleLines - 1);
                    }
                }
                // 检查行满
                if (Game.font.stringWidth(lines[lineIndex].toString()) >= textWidth) {
                    lineIndex++;
                    if (lineIndex > visibleLines - 1) {
                        // 要显示的行
                        topLine++;
                    }
                }
            }
        } else {
            if (Game.isKeyDown(2048)) {
                if (topLine > 0) {
                    topLine--;
                }
            } else if (Game.isKeyDown(4096)) {
                if (topLine < lineTotal - visibleLines) {
                    topLine++;
                }
            } else if (isKeyDown(524288)) {
                super.nextScreen = super.screen;
                leaveScreen(true);
            } else if (isKeyDown(262144)) {
                // 进入已选答案列表
                buildAnswerList();
            } else {
                switch (super.screen) {
                    case 3:
                        // 有选项时按数字键选择
                        if (optionCount > 1) {
                            byte choice = Game.pickChoice();
                            if (choice > 0 && choice <= optionCount) {
                                answerFlags[chapter - 1][section] =
                                        (byte) (-choice);
                                text = "你选择了" + this.options[choice - 1] +
                                        "，按5键或方向中键立刻查看你的选择意味着什么,按0键继续行程";
                                layoutText(false);
                                setScreen(10);
                            }
                        } else {
                            if ((storyId == 107 || storyId == 117 || storyId == 204 || storyId == 211) && Game.isKeyDown(2)) {
                                // 进入拼图游戏
                                if (storyId == 117 || storyId == 211) {
                                    startGame(2);
                                } else {
                                    startGame(1);
                                }
                                if (super.music != null) {
                                    super.music.stopMusic();
                                }
                                storyStream = null;
                                pageImage = null;
                                lines = null;
                                System.gc();
                            } else if ((storyId == 119 || storyId == 215) && Game.isKeyDown(2)) {
                                // 进入渡河游戏
                                if (super.music != null) {
                                    super.music.stopMusic();
                                }
                                startShipGame();
                                storyStream = null;
                                pageImage = null;
                                lines = null;
                                System.gc();
                            }
                        }
                        break;
                    case 10:
                        if (Game.isKeyDown(2)) {
                            if (storyId == 100 && Math.abs(answerFlags[chapter - 1][section]) == 2) {
                                // 选第二扇门进入二品剧情
                                storyId = 200;
                            } else if (storyId == 101 && Math.abs(answerFlags[chapter - 1][section]) == 1) {
                                // 跳过102段
                                storyId = 103;
                                try {
                                    this.storyStream.readUTF();
                                } catch (IOException ioe) {
                                }
                            } else {
                                // 正常下一个剧情
                                storyId++;
                            }
                            GameMIDlet.app.saveData.saveState();
                            resetScreen();
                        } else if (Game.isKeyDown(32768) || Game.isKeyDown(64)) {
                            // 查看答案,只查看自己选择的
                            savedScreen = 10;
                            selectAnswer(storyId);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** 加载剧情图片，部分剧情共用一张 */
    private void loadPageImage() {
        if (storyId == 103 || storyId == 104) {
            pageImage = Game.loadImage("/103");
        } else if (storyId == 105 || storyId == 106
                || storyId == 107) {
            pageImage = Game.loadImage("/105");
        } else if (storyId == 108 || storyId == 204) {
            pageImage = Game.loadImage("/107");
        } else if (storyId == 109 || storyId == 110
                || storyId == 111) {
            pageImage = Game.loadImage("/109");
        } else if (storyId == 113 || storyId == 114) {
            pageImage = Game.loadImage("/113");
        } else if (storyId == 116 || storyId == 117) {
            pageImage = Game.loadImage("/116");
        } else if (storyId == 207 || storyId == 208) {
            pageImage = Game.loadImage("/207");
        } else if (storyId == 206 || storyId == 212) {
            pageImage = Game.loadImage("/206");
        } else if (storyId == 214 || storyId == 213) {
            pageImage = Game.loadImage("/213");
        } else if (storyId == 119 || storyId == 215) {
            pageImage = Game.loadImage("/119");
        } else {
            pageImage = Game.loadImage("/" + storyId);
        }
    }

    /**
     * 删除进行中的游戏并重新初始化状态
     */
    public final void resetGame() {
        storyId = 100;
        storyStream = null;
        // 清空答案标记
        answerFlags = new byte[][] { new byte[20], new byte[20] };
        // 所有剩余游戏尝试次数恢复为3次机会。
        attempts = new byte[] { 3, 3, 3 };
    }

    /** 开始读新的一段剧情 */
    public final void openStory() throws Exception {
        if (this.storyId == 300) {
            this.loadStoryText();
        } else {
            extraImage = null;
            pageImage = null;
            // 对话框
            if (dialogImage == null) {
                dialogImage = loadImage("/dia");
            }
            if (storyId == 108) {
                extraImage = loadImage("/ext");
            }
            System.gc();
            this.chapter = this.storyId / 100;
            this.section = this.storyId % 100;
            this.options = this.chapter == 1 ?
                    this.chapterOneOptions[this.section] : this.chapterTwoOptions[this.section];
            this.optionCount = this.options.length;
            loadPageImage();
            if (this.storyStream == null || this.chapter != this.lastChapter) {
                this.storyStream = new DataInputStream(this.getClass().getResourceAsStream("/q" + this.chapter + ".dat"));
                // 如110则跳过前10段
                int index = this.storyId % 100;
                for (int section = 0; section < index; section++) {
                    this.storyStream.readUTF();
                }
            }
            // 读取章节并缓存
            this.lastChapter = this.chapter;
            this.text = this.storyStream.readUTF();
            this.layoutText(false);
            super.loading = false;
            if (super.music != null) {
                super.music.stopMusic();
            }
            super.music.playTrack(0);
            super.setScreen(3);
        }
    }

    /**
     * 按文字宽度计算行数并开始逐字显示
     * 
     * @param isResult
     *            是否结果页
     */
    private void layoutText(boolean isResult) {
        // 文字布局
        this.lineTotal = Game.font.stringWidth(this.text);
        this.lineTotal = this.lineTotal % this.textWidth == 0 ? (this.lineTotal / this.textWidth) : (this.lineTotal /
                this.textWidth + 1);
        // 结果页中有换行,多留两行
        if (isResult) {
            this.lineTotal += 2;
        }
        this.lines = new StringBuffer[this.lineTotal];
        for (int index = 0; index < this.lineTotal; index++) {
            this.lines[index] = new StringBuffer(this.charsPerLine);
        }
        this.topLine = 0;
        this.charIndex = 0;
        this.lineIndex = 0;
        this.typing = true;
    }

    /**
     * 标记答案后设置已发送过成功状态
     */
    private void markAnswerSeen() {
        if (!passRequest) {
            int level = this.eventCode / 100;
            int index = this.eventCode % 100;
            byte flag = this.answerFlags[level - 1][index];
            answerFlags[level - 1][index] = (byte) Math.abs(flag);
            GameMIDlet.app.saveData.saveState();
        }
    }
}
