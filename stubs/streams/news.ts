stand-in stream: news
