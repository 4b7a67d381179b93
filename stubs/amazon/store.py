#!/usr/bin/env python3
"""Stand-in for the stores' web sites (US, UK and DE best-seller pages), which can't be reached
from these machines. An HTTPS server on 127.0.0.1:443 serves all three hosts, chosen by the Host
header, from catalog.json: the root page /Best-Sellers/zgbs, category pages with the browse tree,
list pages of 20 products (...&pg=N) and product detail pages. A self-signed certificate naming
the three hosts is made with openssl at first start. Answers are br-compressed with Debian's
brotli command when the request offers br. Standard library only."""
import html
import json
import os
import re
import ssl
import subprocess
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CATALOG = json.load(open(os.path.join(HERE, "catalog.json"), encoding="utf-8"))
PAGE_SIZE = 20
FORMATS = {  # price, stars, reviews as each store writes them
    "www.amazon.com": ("${}.{:02d}", "{}.{} out of 5 stars", ","),
    "www.amazon.co.uk": ("£{}.{:02d}", "{}.{} out of 5 stars", ","),
    "www.amazon.de": ("EUR {},{:02d}", "{},{} von 5 Sternen", "."),
}


def index_store(host):
    """Maps each category path (after /zgbs/) to its chain of nodes, and each asin to its product."""
    categories, products = {}, {}

    def walk(nodes, chain, path):
        for node in nodes:
            key = path + "/" + node["slug"] if path else node["slug"]
            categories[key] = chain + [node]
            node["path"] = key
            for pos in range(1, node["products"] + 1):
                product = make_product(host, node, pos)
                products[product["asin"]] = product
            walk(node.get("children", []), chain + [node], key)

    walk(CATALOG["stores"][host]["categories"], [], "")
    return categories, products


def make_product(host, node, pos):
    seed = zlib.crc32((host + node["path"]).encode())
    brands, unbranded = CATALOG["brands"], CATALOG["unbranded"]
    brand = None if pos % 6 == 0 else brands[(pos + seed) % len(brands)]
    word = brand or unbranded[(pos + seed) % len(unbranded)]
    cents = 299 + (pos * 373 + seed) % 9700
    if pos % 10 == 3:  # some cost a thousand or more, written with the store's thousands separator
        cents *= 40
    stars10 = 30 + (pos * 7 + seed) % 21
    price_fmt, stars_fmt, sep = FORMATS[host]
    return {
        "asin": "B0%05X%03d" % (seed % 0x100000, pos),
        "rank": pos,
        "brand": brand,
        "title": "%s %s best seller no. %d" % (word, node["name"], pos),
        "price": price_fmt.format("{:,}".format(cents // 100).replace(",", sep), cents % 100),
        "stars": stars_fmt.format(stars10 // 10, stars10 % 10),
        "reviews": "{:,}".format(1 + (pos * 7919 + seed) % 25000).replace(",", sep),
    }


STORES = {host: index_store(host) for host in CATALOG["stores"]}


def category_url(host, node, tail="/ref=zg_bs_nav_0"):
    name = re.sub(r"[^A-Za-z0-9]+", "-", node["name"]).strip("-")
    return "https://%s/Best-Sellers-%s/zgbs/%s%s" % (host, name, node["path"], tail)


def product_url(host, product):
    slug = re.sub(r"[^A-Za-z0-9]+", "-", product["title"]).strip("-")
    return "https://%s/%s/dp/%s/ref=zg_bs_1" % (host, slug, product["asin"])


def browse_tree(host, chain):
    """One more nested ul per level: the ancestors, the selected node, then its children."""
    root = CATALOG["stores"][host]
    if chain:
        out = ['<li><a href="https://%s/Best-Sellers/zgbs/ref=zg_bs_unv_0">%s</a></li>' % (host, html.escape(root["root"]))]
        children = chain[-1].get("children", [])
    else:
        out = ['<li><span class="zg_selected">%s</span></li>' % html.escape(root["root"])]
        children = root["categories"]
    closing = 0
    for node in chain:
        out.append("<ul>")
        closing += 1
        if node is chain[-1]:
            out.append('<li><span class="zg_selected">%s</span></li>' % html.escape(node["name"]))
        else:
            out.append('<li><a href="%s">%s</a></li>' % (category_url(host, node), html.escape(node["name"])))
    if children:
        out.append("<ul>")
        out += ['<li><a href="%s">%s</a></li>' % (category_url(host, c), html.escape(c["name"])) for c in children]
        out.append("</ul>")
    out.append("</ul>" * closing)
    return '<ul id="zg_browseRoot">%s</ul>' % "".join(out)


def product_list(host, node, page):
    items = []
    for pos in range((page - 1) * PAGE_SIZE + 1, min(page * PAGE_SIZE, node["products"]) + 1):
        p = make_product(host, node, pos)
        image = "https://%s/images/I/%s.jpg" % (host, p["asin"])
        items.append(
            '<div class="zg_itemImmersion"><div class="zg_rankDiv"><span class="zg_rankNumber">#%d</span></div>'
            '<div class="zg_itemWrapper"><div data-p13n-asin-metadata=\'{"ref":"zg_bs_%d","asin":"%s"}\'>'
            '<a href="%s"><div><img src="%s" alt=""></div><div>%s</div></a>'
            '<div><a href="/product-reviews/%s"><i class="a-icon-star"><span>%s</span></i></a>'
            '<a href="/product-reviews/%s">%s</a></div>'
            '<div><span class="a-size-base a-color-price">%s</span></div></div></div></div>'
            % (p["rank"], p["rank"], p["asin"], product_url(host, p), image, html.escape(p["title"]),
               p["asin"], p["stars"], p["asin"], p["reviews"], p["price"]))
    pages = (node["products"] + PAGE_SIZE - 1) // PAGE_SIZE
    links = ['<li><a href="%s">%d</a></li>' % (html.escape(category_url(host, node, "/ref=zg_bs_pg_%d?_encoding=UTF8&pg=%d" % (n, n))), n)
             for n in range(1, pages + 1)]
    return ('<div id="zg_centerListWrapper">%s</div><div id="zg_paginationWrapper"><ol>%s</ol></div>'
            % ("".join(items), "".join(links)))


def render(host, path, query):
    """Returns (status, title, body html) for a path of the given store."""
    categories, products = STORES[host]
    path = re.sub(r"/ref=.*$", "", path)
    if path.rstrip("/") == "/Best-Sellers/zgbs":
        return 200, "Best Sellers", browse_tree(host, [])
    match = re.search(r"/zgbs/(.+)$", path)
    if match and match.group(1).strip("/") in categories:
        chain = categories[match.group(1).strip("/")]
        page = re.search(r"(?:^|&)pg=(\d+)", query)
        page = int(page.group(1)) if page else 1
        return 200, chain[-1]["name"], browse_tree(host, chain) + product_list(host, chain[-1], page)
    match = re.search(r"/dp/(\w+)", path)
    if match and match.group(1) in products:
        p = products[match.group(1)]
        brand = ('<a id="brand" href="/stores/%s/page/1">%s</a>' % (p["brand"], p["brand"])) if p["brand"] else ""
        return 200, p["title"], '<h1 id="title">%s</h1>%s<span>%s</span>' % (html.escape(p["title"]), brand, p["price"])
    return 404, "Not Found", "<p>Page not found</p>"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        path, _, query = self.path.partition("?")
        if host in STORES:
            status, title, body = render(host, path, query)
        else:
            status, title, body = 404, "Not Found", "<p>Unknown host</p>"
        data = ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body>%s</body></html>'
                % (html.escape(title), body)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        if "br" in (self.headers.get("Accept-Encoding") or ""):
            data = subprocess.run(["brotli", "-c"], input=data, stdout=subprocess.PIPE, check=True).stdout
            self.send_header("Content-Encoding", "br")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def certificate():
    cert, key = os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem")
    if not (os.path.exists(cert) and os.path.exists(key)):
        names = ",".join("DNS:" + host for host in CATALOG["stores"])
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", key, "-out", cert, "-subj", "/CN=www.amazon.com",
                        "-addext", "subjectAltName=" + names], check=True, capture_output=True)
    return cert, key


if __name__ == "__main__":
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*certificate())
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in store on https://127.0.0.1:443 for", ", ".join(CATALOG["stores"]), flush=True)
    server.serve_forever()
