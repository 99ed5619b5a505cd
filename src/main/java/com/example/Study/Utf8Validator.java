package com.example.Study;

/**
 * WebSocketReader 持有的 UTF-8 校验器。该读取器按十六进制帧处理数据，从不校验文本，
 * 所以这里只需要能被创建。
 */
public class Utf8Validator {
}
